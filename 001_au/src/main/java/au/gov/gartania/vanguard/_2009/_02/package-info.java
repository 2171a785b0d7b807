/**
 * Binds this package's XML elements to one namespace and requires namespace-qualified local
 * elements.
 */
@XmlSchema(namespace = "http://vanguard.gartania.gov.au/2009/02", elementFormDefault = XmlNsForm.QUALIFIED)
package au.gov.gartania.vanguard._2009._02;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
