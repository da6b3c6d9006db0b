package org.cyberix.model.rfp;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/**
 * A request for proposal: the prospect, the year of supply asked and whether it is archived.
 */
@Entity
@Table(name = "rfp")
@Getter
@Setter
public class Rfp extends BaseEntity {

	private static final long serialVersionUID = 1L;

	@Column(name = "prospect_name")
	private String prospectName;

	/**
	 * An Integer, so the supply year may be left empty (null).
	 */
	@Column(name = "supply_year")
	private Integer supplyYear;

	/**
	 * A primitive, so a new request starts unarchived.
	 */
	@Column(name = "archived")
	private boolean archived;
}
