// Stand-in of the application server: injection, settings, the EntityManager and transactions.
package org.cyberix.host;

import java.io.File;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.EntityTransaction;
import jakarta.persistence.Persistence;

import org.cyberix.security.CyberixUser;
import org.slf4j.LoggerFactory;

/**
 * Does for the parts what the application server does: one instance per class with its injected fields
 * filled (the current user, the provider, the EntityManager…), lookup by simple class name, the settings, one
 * EntityManager and its transactions.
 */
public final class Host {

    private static final Map<Class<?>, Object> BEANS = new HashMap<>();
    private static Properties settings;
    private static EntityManagerFactory emf;
    private static EntityManager em;
    private static CyberixUser currentUser;
    private static List<String> classNames;

    private Host() {
    }

    /** The settings: cyberix.properties, each key overridden by a system property of the same name. */
    public static synchronized Properties settings() {
        if (settings == null) {
            settings = new Properties();
            try (InputStream in = Host.class.getResourceAsStream("/cyberix.properties")) {
                if (in != null) {
                    settings.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read cyberix.properties", e);
            }
            for (String key : System.getProperties().stringPropertyNames()) {
                settings.setProperty(key, System.getProperty(key));
            }
        }
        return settings;
    }

    public static String setting(String key, String defaultValue) {
        return settings().getProperty(key, defaultValue);
    }

    /** The user the platform runs calls for: name, roles and provider from the settings. */
    public static synchronized CyberixUser currentUser() {
        if (currentUser == null) {
            Set<String> roles = new HashSet<>();
            for (String role : setting("currentUser.roles", "").split(",")) {
                if (!role.isBlank()) {
                    roles.add(role.trim());
                }
            }
            currentUser = new CyberixUser(setting("currentUser.name", "admin"), roles, setting("currentUser.provider", "DEFAULT"));
        }
        return currentUser;
    }

    /** The one EntityManager, on the database of the settings; custom tables are created at the first call. */
    public static synchronized EntityManager em() {
        if (em == null) {
            String url = setting("db.url", "jdbc:postgresql://localhost:55432/cyberix");
            String user = setting("db.user", "postgres");
            String password = setting("db.password", "");
            String ddl = setting("hibernate.hbm2ddl.auto", "update");
            try (Connection c = DriverManager.getConnection(url, user, password); Statement s = c.createStatement()) {
                if (ddl.startsWith("create")) {
                    s.execute("drop schema if exists public cascade; create schema public");
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot reach the database " + url, e);
            }
            Map<String, Object> props = new HashMap<>();
            props.put("jakarta.persistence.jdbc.url", url);
            props.put("jakarta.persistence.jdbc.user", user);
            props.put("jakarta.persistence.jdbc.password", password);
            props.put("hibernate.hbm2ddl.auto", ddl.equals("create-drop") ? "create" : ddl);
            emf = Persistence.createEntityManagerFactory("cyberix", props);
            em = emf.createEntityManager();
            runCustomTablesSql(url, user, password);
        }
        return em;
    }

    private static void runCustomTablesSql(String url, String user, String password) {
        try (InputStream in = Host.class.getResourceAsStream("/custom-tables.sql")) {
            if (in == null) {
                return;
            }
            String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            try (Connection c = DriverManager.getConnection(url, user, password); Statement s = c.createStatement()) {
                s.execute(sql);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot run custom-tables.sql", e);
        }
    }

    /**
     * Runs a call in one transaction of the EntityManager: committed at the end, rolled back on an exception or
     * when the call marked it rollback-only. A call inside a running transaction joins it.
     */
    public static <T> T inTransaction(Callable<T> call) {
        EntityTransaction tx = em().getTransaction();
        if (tx.isActive()) {
            try {
                return call.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        tx.begin();
        try {
            T result = call.call();
            if (tx.getRollbackOnly()) {
                tx.rollback();
                em.clear();
            } else {
                tx.commit();
            }
            return result;
        } catch (Exception e) {
            if (tx.isActive()) {
                tx.rollback();
            }
            em.clear();
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }
    }

    /** Marks the running transaction rollback-only, as SessionContext.setRollbackOnly does. */
    public static void setRollbackOnly() {
        EntityTransaction tx = em().getTransaction();
        if (tx.isActive()) {
            tx.setRollbackOnly();
        }
    }

    /** The one instance of a class (an interface gets its one implementation), its injected fields filled. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(Class<T> type) {
        Object bean = BEANS.get(type);
        if (bean != null) {
            return (T) bean;
        }
        Class<?> impl = type;
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            impl = implementationOf(type);
        }
        bean = BEANS.get(impl);
        if (bean == null) {
            try {
                var ctor = impl.getDeclaredConstructor();
                ctor.setAccessible(true);
                bean = ctor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + impl.getName(), e);
            }
            BEANS.put(impl, bean);
            inject(bean);
            postConstruct(bean);
        }
        BEANS.put(type, bean);
        return (T) bean;
    }

    /** The bean whose class has this simple name. */
    public static Object lookup(String simpleName) {
        for (String name : classNames()) {
            if (name.endsWith("." + simpleName)) {
                try {
                    return get(Class.forName(name));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("No bean named " + simpleName);
    }

    /** Fills the injected fields of an object made elsewhere (a script, a job). */
    public static void inject(Object bean) {
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!isInjected(field)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(bean, valueFor(field));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static boolean isInjected(Field field) {
        for (Annotation a : field.getAnnotations()) {
            String n = a.annotationType().getName();
            if (n.equals("javax.inject.Inject") || n.equals("jakarta.inject.Inject") || n.equals("javax.ejb.EJB")
                    || n.equals("jakarta.ejb.EJB") || n.equals("javax.persistence.PersistenceContext")
                    || n.equals("jakarta.persistence.PersistenceContext") || n.equals("javax.annotation.Resource")
                    || n.equals("jakarta.annotation.Resource")) {
                return true;
            }
        }
        return false;
    }

    private static Object valueFor(Field field) {
        Class<?> type = field.getType();
        String name = type.getName();
        if (type == CyberixUser.class) {
            return currentUser();
        }
        if (name.equals("org.slf4j.Logger")) {
            return LoggerFactory.getLogger(field.getDeclaringClass());
        }
        if (type == EntityManager.class) {
            return em();
        }
        if (name.equals("org.cyberix.model.crm.Provider")) {
            return get(org.cyberix.service.crm.impl.ProviderService.class).getProvider();
        }
        if (name.equals("javax.ejb.SessionContext") || name.equals("jakarta.ejb.SessionContext")) {
            // Only these four methods are answered. Any other, such as getCallerPrincipal or
            // isCallerInRole, throws UnsupportedOperationException here, unlike a container's
            // SessionContext, which answers them.
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
                switch (m.getName()) {
                case "setRollbackOnly":
                    setRollbackOnly();
                    return null;
                case "getRollbackOnly":
                    return em().getTransaction().isActive() && em().getTransaction().getRollbackOnly();
                case "getBusinessObject":
                    // This hands back the one shared instance itself, unlike a container's
                    // getBusinessObject, which returns a reference whose calls the container still
                    // intercepts. Calls made through it here get no transaction or interceptor
                    // handling of their own.
                    return get((Class<?>) a[0]);
                case "toString":
                    return "SessionContext";
                default:
                    throw new UnsupportedOperationException(m.getName());
                }
            });
        }
        return get(type);
    }

    private static void postConstruct(Object bean) {
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                for (Annotation a : m.getAnnotations()) {
                    String n = a.annotationType().getName();
                    if (n.equals("javax.annotation.PostConstruct") || n.equals("jakarta.annotation.PostConstruct")) {
                        try {
                            m.setAccessible(true);
                            m.invoke(bean);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException("PostConstruct of " + bean.getClass().getName() + " failed", e);
                        }
                    }
                }
            }
        }
    }

    private static Class<?> implementationOf(Class<?> type) {
        Class<?> found = null;
        for (String name : classNames()) {
            try {
                Class<?> c = Class.forName(name, false, Host.class.getClassLoader());
                if (type.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers()) && c != type) {
                    if (found != null) {
                        throw new IllegalStateException("Two implementations of " + type.getName() + ": " + found.getName() + ", " + c.getName());
                    }
                    found = c;
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // not a loadable class of the program
            }
        }
        if (found == null) {
            throw new IllegalStateException("No implementation of " + type.getName());
        }
        return found;
    }

    /** The names of the program's classes: those beside this one (a folder or a jar). */
    public static synchronized List<String> classNames() {
        if (classNames == null) {
            List<String> names = new ArrayList<>();
            try {
                URL location = Host.class.getProtectionDomain().getCodeSource().getLocation();
                Path root = Paths.get(location.toURI());
                if (Files.isDirectory(root)) {
                    try (Stream<Path> files = Files.walk(root)) {
                        files.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                                .filter(n -> n.endsWith(".class") && !n.contains("$")).map(n -> n.substring(0, n.length() - 6).replace('/', '.'))
                                .forEach(names::add);
                    }
                } else {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class") && !n.contains("$"))
                                .map(n -> n.substring(0, n.length() - 6).replace('/', '.')).forEach(names::add);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot list the program's classes", e);
            }
            Collections.sort(names);
            classNames = names;
        }
        return classNames;
    }
}
