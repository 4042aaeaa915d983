package eu.velvevo.wsp.wspsvc;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.core.service.IService;

/**
 * Service of a workspace: each workspace holds its own copy of the service declared in the universe.
 */
public interface IWspService extends IService {

  /** Side used to set the services of a workspace up. */
  public interface IWspServiceInternal extends IWspService {

    /** Merges this service into pSvc, the service of the same code it overrides; returns the service to keep. */
    public IWspServiceInternal overrideService(IWspServiceInternal pSvc);

    /** Links the copy to its workspace (fWsp), e.g. registers its hooks. */
    public void initAndLinkServices();

    /** Writes the service as its configuration fragment. */
    public void writeXml(IXmlWriter pWriter) throws Exception;
  }
}
