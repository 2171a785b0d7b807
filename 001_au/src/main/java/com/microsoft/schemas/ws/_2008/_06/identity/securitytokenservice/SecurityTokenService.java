package com.microsoft.schemas.ws._2008._06.identity.securitytokenservice;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * The security token service described by the WSDL given to the constructor.
 */
@WebServiceClient(name = "SecurityTokenService", targetNamespace = "http://schemas.microsoft.com/ws/2008/06/identity/securitytokenservice")
public class SecurityTokenService
  extends Service
{
  private static final QName S007_SECURITY_TOKEN_SERVICE_ENDPOINT_QNAME =
    new QName("http://schemas.microsoft.com/ws/2008/06/identity/securitytokenservice", "S007SecurityTokenServiceEndpoint");

  /**
   * @param wsdlLocation location of the WSDL describing the service
   * @param serviceName name of the service within the WSDL
   */
  public SecurityTokenService(URL wsdlLocation, QName serviceName)
  {
    super(wsdlLocation, serviceName);
  }

  /**
   * @return a proxy for the S007SecurityTokenServiceEndpoint port
   */
  @WebEndpoint(name = "S007SecurityTokenServiceEndpoint")
  public IWSTrust13Sync getS007SecurityTokenServiceEndpoint()
  {
    return super.getPort(S007_SECURITY_TOKEN_SERVICE_ENDPOINT_QNAME, IWSTrust13Sync.class);
  }
}
