/*
 * Turns an aggregated e-reporting document into UTF-8 XML with a StAX writer, then checks those
 * bytes against the class-path XSD named after the requested schema version. A missing schema
 * raises BusinessException and a schema violation raises ValidationException carrying the message
 * key. The comparison parses both byte arrays into DOM trees, strips whitespace-only text,
 * normalizes them and compares them with DOM node equality. If either parse fails, it compares the
 * raw bytes instead. No state is kept between calls: each call builds its own formatter, factories
 * and parser.
 */
package org.cyberix.service.ereporting;

import jakarta.ejb.Stateless;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.RoundingMode;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.exception.ValidationException;
import org.cyberix.service.ereporting.EreportingDocument.RateBucket;
import org.cyberix.service.ereporting.EreportingDocument.TransactionBucket;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Writes e-reporting documents as XML, validated against the schema of their version
 * ({@code ereporting/ereporting-<version>.xsd} of the class path), and compares documents.
 */
@Stateless
public class EreportingMarshallingService {

    /** Message key of the XSD-violation failure. */
    private static final String XSD_VALIDATION_FAILED_KEY = "ereportingPeriod.generation.xsdValidationFailed";

    /**
     * Writes the document and validates it.
     *
     * @param document the aggregated document
     * @param schemaVersion the schema version pinned by the seller's VAT regime
     * @return the XML bytes (UTF-8)
     * @throws ValidationException with key {@value #XSD_VALIDATION_FAILED_KEY} when the document breaks the schema
     */
    public byte[] marshalAndValidate(EreportingDocument document, String schemaVersion) {
        // The document is written before the schema is looked up, so a write failure surfaces as
        // BusinessException even when the version has no schema.
        byte[] xml = marshal(document);
        // The leading slash makes the path absolute on the class path rather than relative to this
        // package; a version of "1.0", for example, resolves to ereporting/ereporting-1.0.xsd.
        URL schema = getClass().getResource("/ereporting/ereporting-" + schemaVersion + ".xsd");
        if (schema == null) {
            throw new BusinessException("No e-reporting schema of version " + schemaVersion);
        }
        try {
            // The schema is compiled again on every call. Any exception here, including one raised
            // while compiling the XSD itself, is reported as a ValidationException with the
            // message key.
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema).newValidator()
                    .validate(new StreamSource(new ByteArrayInputStream(xml)));
        } catch (Exception e) {
            throw new ValidationException("The document breaks the e-reporting schema " + schemaVersion + ": " + e.getMessage(), XSD_VALIDATION_FAILED_KEY);
        }
        // The returned bytes are exactly the ones that passed validation.
        return xml;
    }

    /**
     * Whether two files hold the same XML once parsed (attribute order and blank text between elements do not count);
     * files that are not XML are compared byte for byte.
     */
    public boolean isCanonicallyIdentical(byte[] candidate, byte[] published) {
        try {
            // DOM equality ignores attribute order, and removing blank text makes indentation
            // irrelevant; element names, namespaces, attribute values and the remaining text must
            // still match.
            return canonical(candidate).isEqualNode(canonical(published));
        } catch (Exception e) {
            // Reached when either array is not well-formed XML. Two identical non-XML files then
            // still count as identical, while any byte difference makes them differ.
            return Arrays.equals(candidate, published);
        }
    }

    private byte[] marshal(EreportingDocument document) {
        // SimpleDateFormat is not thread-safe, hence one per call; it formats in the JVM's default
        // time zone, so the period attributes show the local calendar day.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeStartElement("Report");
            xml.writeAttribute("fluxCode", document.getFluxCode());
            xml.writeAttribute("seller", document.getSellerCode());
            xml.writeAttribute("periodStart", day.format(document.getPeriodStart()));
            xml.writeAttribute("periodEnd", day.format(document.getPeriodEnd()));
            for (TransactionBucket bucket : document.getBuckets()) {
                xml.writeStartElement("TransactionBucket");
                xml.writeAttribute("category", bucket.getCategoryCode().name());
                for (RateBucket rate : bucket.getRateBuckets()) {
                    // An empty element takes the attributes written after it and needs no matching
                    // end call, so the only ends written are for TransactionBucket and Report.
                    xml.writeEmptyElement("Rate");
                    // toPlainString avoids exponent notation: a rate held as 2E+1 is written as
                    // "20". The rate keeps its stored scale, while the amounts are rescaled below.
                    xml.writeAttribute("vatRate", rate.getVatRate().toPlainString());
                    xml.writeAttribute("debitOption", String.valueOf(rate.isDebitOption()));
                    xml.writeAttribute("transactionCount", String.valueOf(rate.getTransactionCount()));
                    // Amounts are rounded half-up to two decimals: 12.345 becomes "12.35" and 5
                    // becomes "5.00".
                    xml.writeAttribute("amountHT", rate.getAmountHT().setScale(2, RoundingMode.HALF_UP).toPlainString());
                    xml.writeAttribute("amountVAT", rate.getAmountVAT().setScale(2, RoundingMode.HALF_UP).toPlainString());
                }
                xml.writeEndElement();
            }
            xml.writeEndElement();
            xml.writeEndDocument();
            // Closing the writer flushes its buffered output into the byte stream before the
            // stream's bytes are taken.
            xml.close();
        } catch (Exception e) {
            // Any write failure is wrapped with its cause, so callers see a single exception type.
            throw new BusinessException("Cannot write the e-reporting document: " + e.getMessage(), e);
        }
        return out.toByteArray();
    }

    private static Document canonical(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives elements their namespace URI and local name, which node
        // equality compares.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        // Blank text is removed first; normalizeDocument then merges any adjacent text nodes that
        // are left, so text split differently still compares equal.
        removeBlankText(document.getDocumentElement());
        document.normalizeDocument();
        return document;
    }

    private static void removeBlankText(Node node) {
        for (Node child = node.getFirstChild(); child != null;) {
            // The next sibling is taken before a possible removal, because a detached node no
            // longer links to its siblings.
            Node next = child.getNextSibling();
            // Any whitespace-only or empty text node is dropped at every depth, so "<a> </a>" ends
            // up equal to "<a/>".
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().isBlank()) {
                node.removeChild(child);
            } else {
                removeBlankText(child);
            }
            child = next;
        }
    }
}
