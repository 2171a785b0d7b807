package com.microsoft.schemas.ws._2008._06.identity.securitytokenservice;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenResponseCollectionType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenType;

/**
 * Service endpoint interface of the security token service port: the WS-Trust 1.3 Issue
 * operation, document/literal with bare parameters.
 */
@WebService(name = "IWSTrust13Sync", targetNamespace = "http://schemas.microsoft.com/ws/2008/06/identity/securitytokenservice")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
  org.oasis_open.docs.ws_sx.ws_trust._200512.ObjectFactory.class,
  au.gov.gartania.vanguard._2009._02.ObjectFactory.class
})
public interface IWSTrust13Sync
{
  /**
   * Asks the STS to issue a security token.
   *
   * @param request the RequestSecurityToken element
   * @return the RequestSecurityTokenResponseCollection element
   * @throws IWSTrust13SyncTrust13IssueSTSFaultFaultMessage when the STS answers an STSFault
   */
  @WebMethod(operationName = "Trust13Issue", action = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue")
  @WebResult(name = "RequestSecurityTokenResponseCollection", targetNamespace = "http://docs.oasis-open.org/ws-sx/ws-trust/200512", partName = "response")
  public RequestSecurityTokenResponseCollectionType trust13Issue(
    @WebParam(name = "RequestSecurityToken", targetNamespace = "http://docs.oasis-open.org/ws-sx/ws-trust/200512", partName = "request")
    RequestSecurityTokenType request)
    throws IWSTrust13SyncTrust13IssueSTSFaultFaultMessage;
}
