package com.velvevo.s.co.sourcerel.fs;

import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.helpers.lnk.SrcNodeLnkFrontEndRestrictRights;

import java.io.File;

/**
 * Link node over a local file or folder, shown under a given name and restricted to the given access rights.
 */
public class HSourceRelFsWithRights extends SrcNodeLnkFrontEndRestrictRights {

  public HSourceRelFsWithRights(String pFilePath, String pName, int pRights) throws Exception {
    super(FsMiniFactory.newNodeFromCanonicalFile(new File(pFilePath).getCanonicalFile(), true), "", pRights);
    fName = pName;
  }
}
