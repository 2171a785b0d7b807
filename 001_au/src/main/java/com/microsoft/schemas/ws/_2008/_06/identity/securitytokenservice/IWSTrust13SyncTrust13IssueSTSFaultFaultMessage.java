/*
 * Checked exception that carries a SOAP STSFault detail as a BusinessContext next to its message,
 * so JAX-WS callers can read the fault body through getFaultInfo.
 */
package com.microsoft.schemas.ws._2008._06.identity.securitytokenservice;

import au.gov.gartania.vanguard._2009._02.BusinessContext;

import javax.xml.ws.WebFault;

/**
 * Binds this exception to the STSFault detail element in that namespace.
 */
@WebFault(name="STSFault", targetNamespace="http://vanguard.gartania.gov.au/2009/02")
public class IWSTrust13SyncTrust13IssueSTSFaultFaultMessage
  extends Exception
{
  /**
   * Set only by the constructors and never reassigned; it holds null if a caller passes null.
   */
  private BusinessContext faultInfo;
  
  public IWSTrust13SyncTrust13IssueSTSFaultFaultMessage(String message, BusinessContext faultInfo)
  {
    super(message);
    this.faultInfo = faultInfo;
  }
  
  public IWSTrust13SyncTrust13IssueSTSFaultFaultMessage(String message, BusinessContext faultInfo, Throwable cause)
  {
    super(message, cause);
    this.faultInfo = faultInfo;
  }
  
  public BusinessContext getFaultInfo()
  {
    return this.faultInfo;
  }
}
