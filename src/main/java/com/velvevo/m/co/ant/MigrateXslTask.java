package com.velvevo.m.co.ant;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.fs.mini.FsMiniFactory;
import org.apache.xalan.processor.TransformerFactoryImpl;
import org.apache.xalan.templates.StylesheetRoot;
import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;

import eu.velvevo.commons.log.LogMgr;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.taskdefs.XSLTProcess;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.types.resources.Union;
import org.w3c.dom.Document;

/**
 * Applies one XSL stylesheet in place to every matched file and resource, optionally keeping only
 * those that pass an XPath test.
 */
public class MigrateXslTask extends MatchingTask {

  /** the basedir where is the input file 
   *  if the input file isn't set, the files 
   *  in the directory are processed */
  protected File fBaseDir = null;
  /** the XSL stylesheet file name */
  protected String fStyle = null;
  protected Vector fParams = new Vector();
  protected Vector fOutputProperties = new Vector();
  protected String fFilterXPath = null;
  protected String fFilterXPathNs = null;
  protected XPath fXPath = null;
  protected StylesheetRoot fStylesheet;
  protected ArrayList fFilesets = null;
  /** resources, iterated as AntResourceSrcNode */
  protected Union fResources = null;

  /** replace the old extension from url by the new extension for url
   * @param pUrl the url
   * @param pNewExtension the extension 
   * @return return new url with the new extension
   */
  public static String replaceExtension(String pUrl, String pNewExtension) {
    // The last dot of the file name is used. For example, ("a/b.xml", "xsl") and ("a/b.xml",
    // ".xsl") both give "a/b.xsl", and ("a.d/b", "xsl") gives "a.d/b.xsl".
    int vIdx = pUrl.lastIndexOf('.');
    if (vIdx > pUrl.lastIndexOf('/')) {
      if (pNewExtension.startsWith(".")) {
        return pUrl.substring(0, vIdx).concat(pNewExtension);     
      } else {
        return pUrl.substring(0, vIdx+1).concat(pNewExtension);     
      }
    } else {
      if (pNewExtension.startsWith(".")) {
        return pUrl.concat(pNewExtension);     
      } else {
        return pUrl + "." + pNewExtension;
      }
    }
  }
  
  protected void validate() {
  }

  /** execute the transformation
   *  the stylesheet is applied in place to each file of the
   *  filesets and to each resource
   */
  public void execute() throws BuildException {
    Project vProject = getProject();
    try {
      validate();
      if (fStyle == null) throw new BuildException("no stylesheet specified");
      if (fBaseDir == null) fBaseDir = vProject.resolveFile(".");
      vProject.log("- Execute XSL '" + fStyle + "'", Project.MSG_INFO);
      
      if (fFilesets != null) {
        for (Iterator itFSets = fFilesets.iterator(); itFSets.hasNext(); ) {
          FileSet fs = (FileSet) itFSets.next();
          DirectoryScanner ds = fs.getDirectoryScanner(getProject());
          String[] includedFiles = ds.getIncludedFiles();
          for (int i = 0; i < includedFiles.length; i++) {
            // Files are resolved against their own fileset's base dir, not fBaseDir.
            if (process(ds.getBasedir(), includedFiles[i])) {
              vProject.log("migrateXsl on '" + includedFiles[i] + "'", Project.MSG_INFO);
            }
          }
        }
      }
      
      if (fResources != null) {
        for (Iterator itRes = fResources.iterator(); itRes.hasNext(); ) {
          process(((AntResourceSrcNode)itRes.next()).getSrcNode());
        }
      }

    } catch (Exception e) {
      // Any failure stops the remaining files and resources, is logged here and fails the build.
      vProject.log(e.getMessage(), Project.MSG_ERR);
      throw e instanceof BuildException ? (BuildException) e : new BuildException(e);
    } finally {
      // Cleared so the next execute compiles the stylesheet and filter again, picking up changed
      // attributes.
      fStylesheet = null;
      fXPath = null;
    }
  }

  protected boolean process(File baseDir,  String xmlFile)
    throws BuildException {
    try {
      // The base dir becomes the root of a node tree, and the relative path is looked up in it.
      ISrcNode vFile = FsMiniFactory.newNodeFromCanonicalFile(baseDir, true).findNodeByUri(xmlFile);
      return process(vFile);
    } catch (BuildException be) {
      throw be;
    } catch (Exception ex) {
      LogMgr.addMessage(ex, "Failed to process " +  baseDir + "/" + xmlFile);
      getProject().log(LogMgr.getMessage(ex).readAsTextFormat(true), Project.MSG_INFO);
      throw new BuildException(ex);
    }
  }

  /**
   * Transforms the source in place with the stylesheet.
   * Returns false when the source is a folder or does not match the XPath filter.
   */
  protected boolean process(ISrcNode pSrc) throws BuildException {
    Project vProject = getProject();
    File outFile = null;
    try {
      int vSt = pSrc.getContentStatus();
      if (vSt == ISrcContent.CONTENTSTATUS_EXIST_NOCONTENT) {
        vProject.log("Skipping "  + pSrc.getSrcUri()  + " it is a directory.", Project.MSG_VERBOSE);
        return false;
      } else if (vSt == ISrcContent.CONTENTSTATUS_EXIST) {
        // The whole document is read into a DOM before the output stream is opened, which lets the
        // transform overwrite the file it reads.
        Document vDoc = SrcFeatureCachedObjects.getDom(pSrc, true);
        XPath vXPath = getXPath();
        XPathContext vXpathCtx = new XPathContext(); 
        // With no filter every file is transformed; otherwise only files where the XPath evaluates
        // to true are.
        if (vXPath != null) {
          XObject vRes = vXPath.execute(vXpathCtx, vDoc, null);
          if (!vRes.bool()) return false;
        }
        OutputStream vOut = null;
        try {
          Transformer vTransf = createTransformer(vXpathCtx);
          // Set after the user params, so it replaces any param of the same name.
          vTransf.setParameter("pCurrentItemUri", pSrc.getSrcUri());
          // URIs met during the transform are resolved from this source node.
          vTransf.setURIResolver(SrcFeaturePaths.newSrcNodeResolver(pSrc, null));
          vOut = pSrc.newOutputStream(false);
          vTransf.transform(new DOMSource(vDoc), new StreamResult(vOut));
        } catch (TransformerException te) {
          throw te;
        } finally {
          if (vOut != null) vOut.close();
        }
      } else {
        // Any status other than 1 or 2 is taken as a missing source, and the method still returns
        // true.
        vProject.log("File '" + pSrc.getSrcUri() + " does not exist. Ignored", Project.MSG_INFO);
      }
    } catch (BuildException be) {
      throw be;
    } catch (Exception ex) {
      LogMgr.addMessage(ex, "Failed to process " + pSrc.getSrcUri());
      getProject().log(LogMgr.getMessage(ex).readAsTextFormat(true), Project.MSG_INFO);
      throw new BuildException(ex);
    } finally {
      if (outFile != null) {
        outFile.delete();
      }
    }
    return true;
  }

  protected Transformer createTransformer(XPathContext pXpathCtx) throws Exception {
    // The stylesheet is compiled once per execute; a new Transformer is made for each file because
    // the parameters differ by file.
    if (fStylesheet == null) {
      Project vProject = getProject();
      File vStylesheetFile = vProject.resolveFile(fStyle);
      TransformerFactoryImpl vTransformFactory = new TransformerFactoryImpl();
      fStylesheet = (StylesheetRoot) vTransformFactory.newTemplates(new StreamSource(vStylesheetFile));
    }
    Transformer vTransformer = fStylesheet.newTransformer();
    Enumeration e = fParams.elements();
    while (e.hasMoreElements()) {
      XSLTProcess.Param p = (XSLTProcess.Param) e.nextElement();
      // Each param value is passed as its raw expression string.
      vTransformer.setParameter(p.getName(), p.getExpression());
    }
    for (int i = 0; i < fOutputProperties.size(); i++) {
      XSLTProcess.OutputProperty vProperty = (XSLTProcess.OutputProperty) fOutputProperties.elementAt(i);
      vTransformer.setOutputProperty(vProperty.getName(), vProperty.getValue());
    }
    return vTransformer;
  }

  protected XPath getXPath() throws Exception {
    // Compiled once and cached; a null or empty filter leaves fXPath null.
    if (fXPath == null && fFilterXPath != null && fFilterXPath.length() > 0) {
      PrefixResolver vResolver; 
      // Without a namespace declaration, prefixes in the filter go through the default resolver.
      if (fFilterXPathNs != null && fFilterXPathNs.length() > 0) {
        vResolver = new PrefixResolverStatic();
        ((PrefixResolverStatic)vResolver).parseNsDecl(fFilterXPathNs);
      } else {
        vResolver = new PrefixResolverStatic();
      }
      fXPath = new XPath(fFilterXPath, null, vResolver, XPath.SELECT);
    }
    return fXPath;
  }

  /* ********************************************************** */
  /* SetteursAnt                                                */
  /* ********************************************************** */

  /**
   * Creates a new XSLTParam object for passing a param to the Transformer.
   * 
   * @return the XSLTParam instance.
   */
  public XSLTProcess.Param createParam() {
    XSLTProcess.Param p = new XSLTProcess.Param();
    fParams.addElement(p);
    return p;
  }

  /**
   * Creates a new XSLTProcessParam object for passing a output property to the
   * Transformer.
   * 
   * @return the XSLTProcess.OutputProperty instance.
   */
  public XSLTProcess.OutputProperty createOutputProperty() {
    XSLTProcess.OutputProperty p = new XSLTProcess.OutputProperty();
    fOutputProperties.addElement(p);
    return p;
  }

  /**
   * set basedir
   * 
   * @param pDir
   */
  public void setBasedir(File pDir) {
    fBaseDir = pDir;
  }

  public void addFileset(FileSet pFileset) {
    if (fFilesets == null) {
      fFilesets = new ArrayList();
    }
    fFilesets.add(pFileset);
  }

  /**
   * set xsl file stylesheet name
   * 
   * @param pStyle
   */
  public void setStyle(String pStyle) {
    fStyle = pStyle;
  }

  public void setFilterXPath(String pFilterXpath) {
    fFilterXPath = pFilterXpath;
  }
  
  public void setFilterXPathNs(String pFilterXpathNs) {
    fFilterXPathNs = pFilterXpathNs;
  }

  public void add(ResourceCollection rc) {
    if (fResources == null) {
      fResources = new Union();
    }
    fResources.add(rc);
  }
  
  
}
