/*
 * Tests an Ant task that rewrites XML files in place through an XSLT stylesheet, fed either by a
 * fileset or by source-node resources. newTask builds a fresh Ant project over the temporary
 * folder, writes the stylesheet m.xsl and the data files, and sends the logger's output and error
 * streams into fOut and fErr. It also sets the stylesheet parameter pV to 2. The stylesheet keeps
 * only the root element and adds attributes from pV and pCurrentItemUri, so each rewritten file
 * shows both the parameter and the uri the task passed for it. newTask must run before addFileset
 * and read, because it sets fDir.
 */
package com.velvevo.m.co.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.fs.mini.FsMiniSrcNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.XSLTProcess;
import org.apache.tools.ant.types.FileSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MigrateXslTaskTest {

  /**
   * JUnit makes a new folder before each test and deletes it afterwards, so files written by one
   * test never reach another.
   */
  @Rule
  public TemporaryFolder fTmp = new TemporaryFolder();

  /**
   * DefaultLogger prints error-priority messages into fErr and the others into fOut; the tests
   * search these buffers for the task's log lines.
   */
  protected ByteArrayOutputStream fOut = new ByteArrayOutputStream(), fErr = new ByteArrayOutputStream();

  /**
   * Data folder under the temporary root, set by newTask; it is the fileset base and the folder
   * read works in.
   */
  protected File fDir;

  /** Task as Ant makes it, over a project based in a folder holding m.xsl and the XML files pFiles (name, content, ...). */
  protected MigrateXslTask newTask(String... pFiles) throws Exception {
    File vBase = fTmp.getRoot();
    // Only the data folder holds the XML files, so a fileset over fDir never picks up m.xsl, which
    // sits at the project base.
    fDir = new File(vBase, "data");
    // The root is copied without its attributes or children and gets v from pV and uri from
    // pCurrentItemUri, so <a v='1'><x/></a> becomes <a v="2" uri="a.xml"/>.
    write("m.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:param name='pV'/><xsl:param name='pCurrentItemUri'/><xsl:template match='/*'><xsl:copy>"
        + "<xsl:attribute name='v'><xsl:value-of select='$pV'/></xsl:attribute>"
        + "<xsl:attribute name='uri'><xsl:value-of select='$pCurrentItemUri'/></xsl:attribute></xsl:copy></xsl:template></xsl:stylesheet>");
    // pFiles alternates name and content, so an odd count throws ArrayIndexOutOfBoundsException on
    // the last name; each name goes under data/.
    for (int i = 0; i < pFiles.length; i += 2) write("data/" + pFiles[i], pFiles[i + 1]);
    Project vP = new Project();
    vP.init();
    // The base folder is the temporary root, where the relative style path m.xsl set below names
    // the file written above.
    vP.setBasedir(vBase.getPath());
    DefaultLogger vLog = new DefaultLogger();
    // Messages up to info level are printed; more verbose ones are dropped.
    vLog.setMessageOutputLevel(Project.MSG_INFO);
    vLog.setOutputPrintStream(new PrintStream(fOut, true));
    vLog.setErrorPrintStream(new PrintStream(fErr, true));
    vP.addBuildListener(vLog);
    vP.addTaskDefinition("migrateXsl", MigrateXslTask.class);
    // Creating the task through the project after registering its class gives it the project and
    // its logger, as in a real build.
    MigrateXslTask vTask = (MigrateXslTask) vP.createTask("migrateXsl");
    vTask.setStyle("m.xsl");
    XSLTProcess.Param vParam = vTask.createParam();
    vParam.setName("pV");
    vParam.setExpression("2");
    XSLTProcess.OutputProperty vProp = vTask.createOutputProperty();
    // Without this property each output would start with an XML declaration, and the exact string
    // checks would fail.
    vProp.setName("omit-xml-declaration");
    vProp.setValue("yes");
    return vTask;
  }

  /**
   * Includes XML files at any depth, so sub/b.xml is taken; must follow newTask, which sets fDir.
   */
  protected void addFileset(MigrateXslTask pTask) {
    FileSet vFs = new FileSet();
    vFs.setProject(pTask.getProject());
    vFs.setDir(fDir);
    vFs.setIncludes("**/*.xml");
    pTask.addFileset(vFs);
  }

  protected void write(String pPath, String pContent) throws Exception {
    File vFile = new File(fTmp.getRoot(), pPath);
    // Creates missing parent folders such as data/sub.
    vFile.getParentFile().mkdirs();
    Files.writeString(vFile.toPath(), pContent);
  }

  protected String read(String pPath) throws Exception {
    // Resolved against fDir, not the temporary root, so tests read files by their fileset-relative
    // name.
    return Files.readString(new File(fDir, pPath).toPath());
  }

  @Test
  public void rewritesFilesetInPlace() throws Exception {
    // The old v and the child x both vanish; each uri is the path relative to the fileset folder,
    // with a forward slash for the nested file.
    MigrateXslTask vTask = newTask("a.xml", "<a v='1'><x/></a>", "sub/b.xml", "<b/>");
    addFileset(vTask);
    vTask.execute();
    assertEquals("<a v=\"2\" uri=\"a.xml\"/>", read("a.xml"));
    assertEquals("<b v=\"2\" uri=\"sub/b.xml\"/>", read("sub/b.xml"));
    // The task logs each file it handles, named by that relative path.
    assertTrue(fOut.toString().contains("migrateXsl on 'sub/b.xml'"));
  }

  @Test
  public void filterXPathKeepsOnlyMatchingFiles() throws Exception {
    // in.xml matches the filter; old.xml has the wrong v; nons.xml has the right v but no
    // namespace, so /d:a does not select its root.
    MigrateXslTask vTask = newTask("in.xml", "<d:a xmlns:d='urn:d' v='1'/>", "old.xml", "<d:a xmlns:d='urn:d' v='0'/>",
        "nons.xml", "<a v='1'/>");
    addFileset(vTask);
    vTask.setFilterXPath("/d:a[@v='1']");
    // Declares the d prefix used by the filter, written in the form of an xmlns attribute.
    vTask.setFilterXPathNs("xmlns:d=\"urn:d\"");
    vTask.execute();
    assertEquals("<d:a xmlns:d=\"urn:d\" v=\"2\" uri=\"in.xml\"/>", read("in.xml"));
    // Rejected files keep their exact text, single quotes included, so they were not rewritten at
    // all.
    assertEquals("<d:a xmlns:d='urn:d' v='0'/>", read("old.xml"));
    assertEquals("<a v='1'/>", read("nons.xml"));
    assertFalse(fOut.toString().contains("old.xml"));
  }

  @Test
  public void rewritesSrcNodeResources() throws Exception {
    MigrateXslTask vTask = newTask("a.xml", "<a/>", "sub/b.xml", "<b/>");
    ISrcNode vRoot = FsMiniFactory.newNodeFromCanonicalFile(fDir, true);
    // A folder is skipped and a missing file ignored; the resources after them are still rewritten.
    for (String vUri : new String[] { "/sub", "/none.xml", "/a.xml", "/sub/b.xml" })
      vTask.add(new AntResourceSrcNode(vRoot.findNodeByUri(vUri)));
    vTask.execute();
    assertEquals("<a v=\"2\" uri=\"/a.xml\"/>", read("a.xml"));
    assertEquals("<b v=\"2\" uri=\"/sub/b.xml\"/>", read("sub/b.xml"));
    // The run does not create the missing resource.
    assertFalse(new File(fDir, "none.xml").exists());
  }

  @Test
  public void withoutStyleLogsErrorAndRewritesNothing() throws Exception {
    MigrateXslTask vTask = newTask("a.xml", "<a/>");
    addFileset(vTask);
    // Clearing the style after newTask makes execute fail before any file changes.
    vTask.setStyle(null);
    assertFails(vTask);
    assertEquals("<a/>", read("a.xml"));
    // The failure also goes to the error stream.
    assertTrue(fErr.toString().contains("no stylesheet specified"));
  }

  /** A file that does not parse fails the build. */
  @Test
  public void unparsableFileFailsBuild() throws Exception {
    // Unclosed tag, so parsing fails; the file keeps its text afterwards.
    MigrateXslTask vTask = newTask("a.xml", "<a");
    addFileset(vTask);
    assertFails(vTask);
    assertEquals("<a", read("a.xml"));
  }

  /** The stream written is closed. */
  @Test
  public void closesOutput() throws Exception {
    MigrateXslTask vTask = newTask("a.xml", "<a/>");
    // A one-element array, so the anonymous subclass can set the flag from inside close.
    boolean[] vClosed = { false };
    vTask.add(new AntResourceSrcNode(new FsMiniSrcNode(new File(fDir, "a.xml").getPath()) {
      {
        // Instance initializer calling initNode with the uri /a.xml and fDir before the task uses
        // the node.
        initNode("/a.xml", fDir);
      }

      @Override
      public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
        // Wraps the real stream, so close is recorded and then passed on, and the file is still
        // written.
        return new FilterOutputStream(super.newOutputStream(pEnsureBuffered)) {
          @Override
          public void close() throws IOException {
            vClosed[0] = true;
            super.close();
          }
        };
      }
    }));
    vTask.execute();
    assertTrue(vClosed[0]);
  }

  /**
   * Passes only if execute throws BuildException; any other exception fails the test, and a normal
   * return reaches fail().
   */
  static void assertFails(MigrateXslTask pTask) {
    try {
      pTask.execute();
      fail();
    } catch (BuildException e) {
    }
  }
}
