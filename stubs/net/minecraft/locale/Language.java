// Stand-in for Minecraft: the en_us translations, read from every assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

public final class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
    private static Language instance;

    private final Map<String, String> translations;

    private Language(Map<String, String> translations) {
        this.translations = translations;
    }

    /**
     * The translations load lazily on the first call and stay for the life of the JVM. Minecraft's
     * instance loads when the class initializes, and inject can replace it.
     */
    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language(Collections.unmodifiableMap(loadDefault()));
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return translations.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return translations.containsKey(key);
    }

    /**
     * The en_us.json of every namespace found is merged, in alphabetical namespace order, so a key
     * defined twice keeps the value from the later namespace. Vanilla Minecraft's default language
     * reads only assets/minecraft/lang/en_us.json.
     */
    private static Map<String, String> loadDefault() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Language.class.getClassLoader();
        }
        Set<String> namespaces = new TreeSet<>();
        try {
            findNamespaces(loader, namespaces);
        } catch (IOException e) {
            throw new IllegalStateException("Could not scan the classpath for language files", e);
        }
        Map<String, String> translations = new HashMap<>();
        for (String namespace : namespaces) {
            try {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        translations.putAll(parseFlatJson(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Could not read the language file of " + namespace, e);
            }
        }
        return translations;
    }

    /** Finds the namespaces that have assets/<ns>/lang/en_us.json in a classpath root (directory or jar). */
    private static void findNamespaces(ClassLoader loader, Set<String> namespaces) throws IOException {
        Enumeration<URL> roots = loader.getResources("assets");
        while (roots.hasMoreElements()) {
            URL url = roots.nextElement();
            if ("file".equals(url.getProtocol())) {
                try {
                    File[] dirs = new File(url.toURI()).listFiles(File::isDirectory);
                    if (dirs != null) {
                        for (File dir : dirs) {
                            if (new File(dir, "lang/en_us.json").isFile()) {
                                namespaces.add(dir.getName());
                            }
                        }
                    }
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
            } else if ("jar".equals(url.getProtocol()) && url.openConnection() instanceof JarURLConnection connection) {
                scanJar(connection.getJarFile(), namespaces);
            }
        }
        // Jars without directory entries are not found through "assets"; scan the class path's jars directly too.
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            File file = new File(entry);
            if (file.isFile() && entry.endsWith(".jar")) {
                try (JarFile jar = new JarFile(file)) {
                    scanJar(jar, namespaces);
                }
            }
        }
    }

    private static void scanJar(JarFile jar, Set<String> namespaces) {
        for (Enumeration<? extends ZipEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
            Matcher matcher = LANG_FILE.matcher(entries.nextElement().getName());
            if (matcher.matches()) {
                namespaces.add(matcher.group(1));
            }
        }
    }

    /** Reads a JSON object whose values are all strings. */
    static Map<String, String> parseFlatJson(String json) {
        JsonReader reader = new JsonReader(json);
        Map<String, String> result = new HashMap<>();
        reader.expect('{');
        if (reader.peek() == '}') {
            reader.pos++;
            return result;
        }
        while (true) {
            String key = reader.readString();
            reader.expect(':');
            // Values are kept exactly as written. Minecraft's loader rewrites %d and %f style
            // placeholders to %s, which does not happen here.
            result.put(key, reader.readString());
            char c = reader.next();
            if (c == '}') {
                return result;
            }
            if (c != ',') {
                throw reader.error("Expected ',' or '}'");
            }
        }
    }

    private static final class JsonReader {
        private final String text;
        private int pos;

        JsonReader(String text) {
            this.text = text;
        }

        char peek() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            if (pos >= text.length()) {
                throw error("Unexpected end of JSON");
            }
            return text.charAt(pos);
        }

        char next() {
            char c = peek();
            pos++;
            return c;
        }

        void expect(char expected) {
            if (next() != expected) {
                throw error("Expected '" + expected + "'");
            }
        }

        String readString() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (pos >= text.length()) {
                    throw error("Unterminated string");
                }
                char c = text.charAt(pos++);
                if (c == '"') {
                    return b.toString();
                }
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char escape = text.charAt(pos++);
                switch (escape) {
                    case '"', '\\', '/' -> b.append(escape);
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'n' -> b.append('\n');
                    case 'r' -> b.append('\r');
                    case 't' -> b.append('\t');
                    case 'u' -> {
                        b.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                    }
                    default -> throw error("Bad escape \\" + escape);
                }
            }
        }

        IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at offset " + pos + " in language file");
        }
    }
}
