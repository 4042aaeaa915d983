package eu.velvevo.wsp.repos;

import eu.velvevo.core.service.IService;

/**
 * Service of the universe giving access to a repository.
 */
public interface IRepositoryHandler extends IService {

  public IRepository getRepository();
}
