package eu.velvevo.wsp.pack;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonSerializer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Packs of a repository: one folder per pack name under fRoot, holding the archive of the installed version as a
 * file named by the version.
 */
public class PackMgr {

  protected final File fRoot;

  public PackMgr(File pRoot) {
    fRoot = pRoot;
  }

  /** The packs installed, by name. */
  public synchronized List<IPack> listAllPacks(List<IPack> pListToAppend) {
    if (pListToAppend == null) pListToAppend = new ArrayList<>();
    String[] vNames = fRoot.list();
    if (vNames != null) {
      Arrays.sort(vNames);
      for (String vName : vNames) {
        IPack vPack = getPack(vName);
        if (vPack != null) pListToAppend.add(vPack);
      }
    }
    return pListToAppend;
  }

  /** @return the pack pName, null if not installed. */
  public synchronized IPack getPack(String pName) {
    File[] vFiles = new File(fRoot, checkName(pName)).listFiles();
    return vFiles != null && vFiles.length > 0 ? new Pack(pName, vFiles[0]) : null;
  }

  /** Installs the archive pArchive as the version pVersion of pName, in place of the version installed. */
  public synchronized IPack installPack(String pName, String pVersion, InputStream pArchive) throws Exception {
    File vDir = new File(fRoot, checkName(pName));
    File vFile = new File(vDir, checkName(pVersion));
    vDir.mkdirs();
    Files.copy(pArchive, vFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    for (File vOld : vDir.listFiles()) {
      if (!vOld.equals(vFile)) vOld.delete();
    }
    return new Pack(pName, vFile);
  }

  public synchronized void uninstallPack(String pName) {
    Pack vPack = (Pack) getPack(pName);
    if (vPack == null) throw LogMgr.newException("Pack '%s' is not installed.", pName);
    vPack.fFile.delete();
    vPack.fFile.getParentFile().delete();
  }

  /** A name or version is one file name. */
  protected static String checkName(String pName) {
    if (pName == null || !pName.matches("\\w[\\w.-]*")) throw LogMgr.newException("Invalid pack name or version '%s'.", pName);
    return pName;
  }

  /** Pack written as {"name":..,"version":..,"size":bytes}. */
  protected static class Pack implements IPack {

    protected final String fName;

    protected final File fFile;

    protected Pack(String pName, File pFile) {
      fName = pName;
      fFile = pFile;
    }

    @Override
    public void writeJson(JsonSerializer pJson) throws Exception {
      pJson.startObject();
      pJson.key("name").valString(fName);
      pJson.key("version").valString(fFile.getName());
      pJson.key("size").val(fFile.length());
      pJson.endObject();
    }
  }
}
