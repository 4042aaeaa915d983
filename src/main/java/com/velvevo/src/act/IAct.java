package com.velvevo.src.act;

import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.IAdaptable;

import java.util.Collection;

/**
 * Act (task, annotation...) with a title, a stage, involved users and touched contents.
 */
public interface IAct extends IAdaptable {

  /** Stage of an act. */
  public enum ActStage {
    pending, completed, forthcoming
  }

  /** Fields of an act. */
  public static final String DATAKEY_ID = "actId";
  public static final String DATAKEY_TITLE = "actTitle";
  public static final String DATAKEY_STAGE = "actStage";
  public static final String DATAKEY_INVOLVED_USERS = "actInvolvedUsers";
  public static final String DATAKEY_TOUCHED_CONTENTS = "actTouchedContents";

  public String getActId();

  public String getActTitle();

  public void setActTitle(String pTitle);

  public ActStage getActStage();

  public void setActStage(ActStage pStage);

  public Collection<IActInvolvedUser> getActInvolvedUsers();

  /** Null if the account is not involved. */
  public IActInvolvedUser getActInvolvedUser(String pAccount);

  public IActInvolvedUser putActInvolvedUser(IUser pUser, int pInvolvements);

  public boolean removeActInvolvedUser(String pAccountUser);

  public Collection<IActTouchedContent> getActTouchedContents();

  public IActTouchedContent getActTouchedContent(String pContentId);

  public IActTouchedContent putActTouchedContent(ISrcContent pContent);

  public boolean removeActTouchedContent(String pContentId);
}
