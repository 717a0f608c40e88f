/*
 * Builds a small XML document that reports a client-side failure for an input file, then hands it
 * to a FileZorgTTPXMLInputFactory for parsing. createXMLEventReader asks the configured
 * FailureInformationService about the input. writeFailureMessage fills the template's placeholders
 * and writes the result to a temporary file. The returned reader reads that file, not the input
 * itself. setInformationService must be called before the first read.
 */
package nl.syrira.pvm.xml.route.qi;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.syrira.pvm.xml.std.FileZorgTTPXMLInputFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Provides an XMLInputFactory that writes failure information obtained from
 * a {@link FailureInformationService} to a temporary file,
 * and then defers to a FileZorgTTPXMLInputFactory.
 */
public class FailureMessageInputFactory implements ZorgTTPXMLInputFactory {
  private static final Logger LOGGER = Logger.getLogger(FailureMessageInputFactory.class);

  FailureInformationService informationService;
  /**
   * Parses the generated temporary file; the input file itself is used only to look up failure
   * information and to give the path written into the header.
   */
  FileZorgTTPXMLInputFactory fif = new FileZorgTTPXMLInputFactory();

  /**
   * Error msg goes _inside_ the <Header>
   */
  String template
    = "<?xml version='1.0' ?>\n"
    + "<SyriRa>\n"
    + "<PVM>\n"
    + "\t<Header inputType='client_side_failure' file='FILE_PATH'>\n"
    + "\t\t<appInfo version='APPINFO_VERSION' />\n"
    + "\t\tREPORT_ELEMENT\n"
    + "\t</Header>\n"
    + "</PVM>\n"
    + "</SyriRa>\n"
    ;

  @Override
  public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker)
    throws Exception
  {
    return fif.createXMLEventReader(writeFailureMessage(input, informationService), tracker);
  }

  protected File writeFailureMessage(File input, FailureInformationService informationService)
    throws Exception
  {
    FailureInformationBean info = informationService.getFailureInformation(input);
    LOGGER.info("info=" + info.toString());
    // The file stays on disk while the returned reader uses it; deleteOnExit removes it only when
    // the JVM ends.
    File tmp = File.createTempFile("syrira_fail_", ".xml");
    tmp.deleteOnExit();
    // UTF-8: the XML declaration names no encoding
    try (FileWriter writer = new FileWriter(tmp, StandardCharsets.UTF_8)) {
      String text = template;
      // The version and the path are escaped with escapeXml10, which also escapes apostrophes,
      // because they land inside single-quoted attributes.
      text = StringUtils.replace(text, "APPINFO_VERSION", StringEscapeUtils.escapeXml10(info.getAppVersion()));
      text = StringUtils.replace(text, "FILE_PATH", StringEscapeUtils.escapeXml10(input.getPath()));
      // The report is substituted last, so placeholder words that appear inside the report content
      // are not replaced by the earlier steps.
      text = StringUtils.replace(text, "REPORT_ELEMENT",
        reportElement(info.getReport(), info.getReportEncoding(), info.getReportLocation()));
      writer.write(text);
    }
    return tmp;
  }

  /**
   * Non-null content is wrapped in a report element whose encoding and location attributes are
   * escaped, but the content is inserted unescaped, so it must already be valid XML text. Null
   * content yields an empty string, which leaves the Header with only appInfo.
   */
  protected String reportElement(String content, String encoding, String location) {
    if (content != null) {
      StringBuilder buf = new StringBuilder();
      buf.append("<report encoding='" + StringEscapeUtils.escapeXml10(encoding)
        + "' location='" + StringEscapeUtils.escapeXml10(location) + "'>" + "\n");
      buf.append(content);
      content = null;
      buf.append("\n</report>");
      return buf.toString();
    }
    else {
      return "";
    }
  }

  /**
   * A replacement template is filled the same way; any of the three placeholders it leaves out is
   * simply not set.
   */
  public void setTemplate(String template) {
    this.template = template;
  }

  public void setInformationService(FailureInformationService informationService) {
    this.informationService = informationService;
  }

}
