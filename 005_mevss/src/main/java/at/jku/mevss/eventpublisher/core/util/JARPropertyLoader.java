/*
 * Loads an XML properties file by trying several locations in turn, using the first one that
 * opens. The first try is the directory that holds the jar or given path. The second treats that
 * path itself as a directory. The third is a data/monitoring folder two levels above the path.
 * Last comes the classpath resource of the same name. The result is null only when the classpath
 * has no such resource. If reading that resource fails, the result may be empty or partly filled.
 */
package at.jku.mevss.eventpublisher.core.util;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSource;
import java.util.Properties;

public class JARPropertyLoader {
    private static final IDoplerLogger LOGGER = LoggingProvider.getLogger(JARPropertyLoader.class);

    public static Properties load()
    {
        // Uses server.properties as the default file name.
        return load("server.properties");
    }

    public static Properties load(String filename)
    {
        return load(filename, null);
    }

    /**
     * A null or empty jarFilePath means the location this class was loaded from. The file must use
     * the XML format of Properties.loadFromXML, and that method closes each stream passed to it.
     */
    public static Properties load(String filename, String jarFilePath)
    {
        Properties prop = new Properties();		//An instance of the Properties Class to return
        InputStream is = null;

        CodeSource codeSource = JARPropertyLoader.class.getProtectionDomain().getCodeSource();

        File propertyFile = null;

        try {
            if (jarFilePath == null || jarFilePath.length() == 0) {
                jarFilePath = codeSource.getLocation().toURI().getPath();
            }

            File jarFile = new File(jarFilePath);

            // For the path /opt/app/lib/x.jar, the first try reads /opt/app/lib/server.properties.
            String jarDir = jarFile.getParentFile().getPath();
            propertyFile = new File(jarDir + "/" + filename);

            try {
                prop.loadFromXML(propertyFile.toURI().toURL().openStream());
            }
            catch(FileNotFoundException e)
            {
                // The second try uses the full path as a directory, which fits when classes are
                // loaded from a folder. For /opt/app/classes it reads
                // /opt/app/classes/server.properties.
                jarDir = jarFile.getPath();
                File propertyFile2 = new File(jarDir + "/" + filename);

                try {
                    prop.loadFromXML(propertyFile2.toURI().toURL().openStream());
                }
                catch (FileNotFoundException e1)
                {
                    LOGGER.warn("Property file not found " + propertyFile.getAbsolutePath().toString() + " (" + propertyFile2.getAbsolutePath().toString() + ") - using alternative location!");
                    // jarDir is still the full path here, so for /opt/app/classes the file read is
                    // /opt/data/monitoring/server.properties.
                    propertyFile = new File(jarDir + "/../../data/monitoring/" + filename);
                    prop.loadFromXML(propertyFile.toURI().toURL().openStream());
                }
            }
        }
        catch (Exception e) {
            // Reached by any failure above, including a missing third file, a bad URI, a path with
            // no parent or a malformed XML file.
            LOGGER.warn("Property file not found " + (propertyFile != null ? propertyFile.getAbsolutePath().toString() : filename) + " - using default configuration!");

            try {
                is = JARPropertyLoader.class.getClassLoader().getResourceAsStream(filename);

                if (is != null) {
                    prop.loadFromXML(is);
                } else {
                    // A missing classpath resource is the only case that returns null, so callers
                    // must check for it.
                    prop = null;
                }
            } catch (Exception readEx) {

                LOGGER.error("when loading properties from " + filename, readEx);
            } finally {
                try {
                    if (is != null)
                        is.close();
                } catch (IOException closeEx) {
                    LOGGER.error(closeEx);
                }
            }
        }
        return prop;
    }
}
