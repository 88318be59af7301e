import com.esri.arcgis.portal.util.HelpContentFilter;
import com.esri.arcgis.portal.util.TomcatValve;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

/**
 * Starts an embedded Tomcat 9 with the pid valve on the host and the help-language filter on the
 * /help context, over a help folder made under a temporary AGSPORTAL, and asks it for some pages.
 * Run: java -cp "target/classes:target/lib/*" example/HelpFilterExample.java
 */
public class HelpFilterExample {
    public static void main(String[] args) throws Exception {
        File portal = Files.createTempDirectory("portal").toFile();
        System.setProperty("AGSPORTAL", portal.getPath());
        File help = new File(portal, "webapps/docroot/help");
        for (String lang : new String[] { "en", "fr" }) {
            new File(help, lang).mkdirs();
            Files.writeString(new File(help, lang + "/index.html").toPath(), "help in " + lang);
        }

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(portal, "tomcat").getPath());
        tomcat.setPort(0);
        tomcat.getHost().getPipeline().addValve(new TomcatValve());
        Context ctx = tomcat.addContext("/help", help.getPath());
        Tomcat.addServlet(ctx, "default", new DefaultServlet());
        ctx.addServletMappingDecoded("/", "default");
        FilterDef filter = new FilterDef();
        filter.setFilterName("help");
        filter.setFilter(new HelpContentFilter());
        ctx.addFilterDef(filter);
        FilterMap mapping = new FilterMap();
        mapping.setFilterName("help");
        mapping.addURLPattern("/*");
        ctx.addFilterMap(mapping);
        tomcat.start();

        for (String path : new String[] { "/help/fr/index.html", "/help/fr-CA/index.html", "/help/de/index.html" }) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + path).openConnection();
            String body = new String(c.getInputStream().readAllBytes());
            System.out.println(path + " -> " + c.getURL().getPath() + ": " + body);
        }
        System.out.println("pid files: " + String.join(", ", new File(portal, "framework/etc/pids").list()));
        tomcat.stop();
        tomcat.destroy();
    }
}
