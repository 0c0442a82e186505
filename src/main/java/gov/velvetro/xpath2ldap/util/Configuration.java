package gov.velvetro.xpath2ldap.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.jar.JarFile;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * Utilities and common routines for applications
 */
public class Configuration {
  /**
   * Every early stop (parse error, --version, --help) exits with status 1, so the caller only ever
   * sees a parsed CommandLine.
   */
  public static CommandLine processArguments(String[] args,
                                             Options options,
                                             String version,
                                             String syntax,
                                             String header,
                                             String footer) {

    CommandLineParser parser = new PosixParser();

    CommandLine cl = null;
    try {
      // With stopAtNonOption false, an unrecognised option is a ParseException instead of being
      // kept as a plain argument.
      cl = parser.parse(options, args, false);
    } catch (ParseException e) {
      e.printStackTrace();
      System.exit(1);
    }


    // Version is checked before help, so giving both flags prints only the version.
    if (cl.hasOption("version")) {
      System.out.println(version);
      System.exit(1);
    }

    if (cl.hasOption("help")) {
      help(options, syntax, header, footer);
      System.exit(1);
    }
    return cl;
  }

  /**
   * Returns the URL of the "conf" subdirectory of the directory named by a system property.
   *
   * @param propertyName System property holding the directory path
   * @return the URL of the directory, or null if the property is not set
   * @throws IOException if the directory cannot be opened
   */
  public static URL getModulePropertiesURL(String propertyName) throws IOException {
    return getModulePropertiesURL(propertyName, "conf");
  }

  /**
   * Returns the URL of a subdirectory of the directory named by a system property.
   *
   * @param propertyName System property holding the directory path
   * @param subdirectory subdirectory name
   * @return the URL of the subdirectory, or null if the property is not set
   * @throws IOException if the directory cannot be opened
   */
  public static URL getModulePropertiesURL(String propertyName, String subdirectory) throws IOException {
    // Returns null when the property is unset. Throws IOException when the path is missing or is a
    // plain file.
    File dir = null;
    final String value;
    try {
      value = (String) System.getProperties().get(propertyName);
      if (value == null) {
        return null;
      }
      dir = new File(value);
      if (!dir.exists() || (dir.exists() && dir.isDirectory() == false)) {
        throw new IOException("Cannot open " + value + " or is not a directory.");
      }
      // Canonicalising gives the URL an absolute path with no "." or ".." segments.
      dir = dir.getCanonicalFile();
    } catch (SecurityException se) {
    }

    java.io.File f = new File(dir, subdirectory);
    return new URL("file://localhost" + f + "/");
  }

  /**
   * Read in a properties file from a set of URLs and
   * dump them into the system properties.  Failure generates a
   * warning, but is non-fatal.
   */
  public static void processModuleProperties(String propertyFile,
                                             URL[] classpaths) throws IOException {
    // Values from the file overwrite system properties with the same key. A missing or unreadable
    // file is only reported on stderr.
    try {
      Properties p = findProperties(propertyFile, classpaths);
      System.getProperties().putAll(p);
    } catch (IOException e) {
      System.err.println("Processing " + propertyFile + " failed: " + e.getMessage());
    }
  }

  public static Properties findProperties(String name,
                                          URL[] classpath) throws IOException {
    // A null classpath means the system class loader is used. Otherwise the listed URLs are
    // searched in order.
    URL url = getResource(name, classpath);
    if (url == null)
      throw new IOException("Could not find : " + name);
    return loadProperties(url);
  }

  public static URL getResource(String name,
                                URL[] classpath) {

    if (classpath == null) {
      ClassLoader cl = null;
      try {
        cl = ClassLoader.getSystemClassLoader();
      } catch (SecurityException e) {
      }
      return cl.getResource(name);
    } else {
      return findResource(name, classpath);
    }
  }


  /**
   * Locate a resource in a list of URLs.
   */
  public static URL findResource(String name, URL... bases) {
    // The first base that holds the resource wins, and null bases are skipped. Bases can be set to
    // null in the caller's array, so later calls skip them too.
    for (int i = 0; i < bases.length; i++) {
      URL base = bases[i];
      if (base != null) {
        try {
          String protocol = base.getProtocol();
          URL fullName = targetURL(base, name);
          URLConnection conn = fullName.openConnection();
          try {
            // Opening and closing the stream checks that the target is reachable. An IOException
            // here reaches the outer catch, and the next base is tried.
            conn.getInputStream().close();
          } catch (SecurityException se) {
            // OK
          }
          // For HTTP and HTTPS, only a 2xx response counts as found.
          if (fullName.getProtocol().equals("http") || fullName.getProtocol().equals("https")) {
            int r = ((HttpURLConnection) conn).getResponseCode();
            if (r >= 200 && r < 300) {
              return fullName;
            }
          } else {
            if (protocol.equals("file")) {
              String file = base.getFile();
              String relativePath = name;
              String hostname = base.getHost();
              int len = 0;
              if (hostname != null) {
                len = hostname.length();
              }
              StringBuffer sb = new StringBuffer(2 + len + file.length() + relativePath.length());

              sb.append(file);
              // drop leading path separators
              while (relativePath.startsWith("/") || relativePath.startsWith("\\")) {
                relativePath = relativePath.substring(1);
              }
              sb.append(relativePath);
              String fn = sb.toString();

              File f = new File(fn);
              // The decoded path is also checked, so a base holding escapes such as %20 still
              // matches the file on disk.
              File f1 = new File(URLDecoder.decode(fn, "UTF-8"));
              if (f.exists() || f1.exists()) {
                return targetURL(base, relativePath);
              }
            } else if (protocol.equals("jar")) {
              JarFile jar = null;
              JarURLConnection jconn = (JarURLConnection) base.openConnection();
              URL jfile = jconn.getJarFileURL();
              try {
                JarURLConnection jc = (JarURLConnection)
                    (new URL("jar", "", jfile.toExternalForm() + "!/")).openConnection();
                jar = jc.getJarFile();
              } catch (IOException ioe) {
                // the JAR file cannot be opened; skip this base from now on
                bases[i] = null;

                // This is caught by the outer IOException handler, so the loop continues without
                // this base.
                throw ioe;
              }
              String relativePath = name;
              String file = base.getFile();
              // With a base like jar:file:/a.jar!/conf/, the entry looked up is conf/ plus name.
              // When the base ends at "!/", name is used as is.
              if (file.endsWith("!/")) {
                relativePath = name;
              } else {
                int bang = file.lastIndexOf("!/");
                if (bang == -1) {
                  bases[i] = null;
                  continue;
                }
                bang += 2;

                int len = file.length() - bang;
                StringBuffer sb = new StringBuffer(len + relativePath.length());

                sb.append(file.substring(bang));
                sb.append(relativePath);
                relativePath = sb.toString();
              }

              // A request for the META-INF/ directory resolves to the manifest entry when one
              // exists.
              if (relativePath.equals("META-INF/") && jar.getEntry("META-INF/MANIFEST.MF") != null) {
                return targetURL(base, "META-INF/MANIFEST.MF");
              } else if (jar.getEntry(relativePath) != null) {
                return targetURL(base, name);
              }
            }
          }

          continue;
        } catch (MalformedURLException e) {

          continue;
        } catch (IOException e) {
        } catch (SecurityException se) {
        }
      }
    }

    // Null means no base held the resource.
    return null;
  }

  public static URL targetURL(URL base, String name)
      throws MalformedURLException {
    // Example: a base file of /opt/xs/conf and a name of x give /opt/xs/conf/x. Protocol, host and
    // port are kept, and no fragment is added.
    StringBuffer tmpfn = new StringBuffer(base.getFile().length() + name.length());
    tmpfn.append(base.getFile());
    tmpfn.append("/");
    tmpfn.append(name);
    String fn = tmpfn.toString();

    return new URL(base.getProtocol(),
        base.getHost(), base.getPort(), fn, null);
  }


  /**
   * Both streams are closed even when load() fails, and errors raised while closing are ignored.
   */
  public static Properties loadProperties(URL url) throws IOException {
    InputStream is = url.openStream();
    BufferedInputStream bis = null;
    try {
      bis = new java.io.BufferedInputStream(is);
      Properties p = new Properties();
      p.load(bis);
      return p;
    } finally {
      try {
        is.close();
        bis.close();
      } catch (Exception e) {
        /* ignore it */
      }
    }
  }

  private static void help(Options options, String syntax, String header,
                           String footer) {
    help(options, syntax, header, footer, true);
  }

  private static void help(Options options, String syntax, String header,
                           String footer, boolean printUsage) {
    HelpFormatter formatter = new HelpFormatter();

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);

    // With printUsage false, only the header and option list are printed, without the syntax line
    // or footer.
    if (printUsage == false) {
      pw.append(header).append("\n\n");
      formatter.printOptions(pw, 74, options, 1, 3);
    } else {
      // Width 74, left padding 1, description padding 3; autoUsage is false so the given syntax
      // string is used.
      formatter.printHelp(pw, 74, syntax, header, options, 1, 3, footer, false);
    }
    pw.flush();
    System.out.print(sw);
  }

  /**
   * Creates an Option that takes an argument
   *
   * @param argName     argument name
   * @param opt         option character
   * @param description option description
   * @return the Option instance
   */
  public static Option createArgOption(String argName, String opt, String description) {
    // These calls set static builder state, and create() consumes it, so this method must not
    // interleave with another builder chain.
    OptionBuilder.withArgName(argName);
    OptionBuilder.withDescription(description);
    OptionBuilder.hasArg();
    return OptionBuilder.create(opt);
  }

}
