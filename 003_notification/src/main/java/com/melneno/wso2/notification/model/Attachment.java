/*
 * JAXB-bound attachment entry: a file name and the file content as Base64 text, read from the
 * child elements fileName then binaryData. The mediator decodes binaryData into the bytes of the
 * mail part.
 */
package com.melneno.wso2.notification.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, JAXB fills the protected fields directly, so unmarshalling does not call the
 * setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Attachment", propOrder = { "fileName", "binaryData"
})
public class Attachment {
	@XmlElement(name = "fileName")
	protected String fileName;
	@XmlElement(name = "binaryData")
	protected String binaryData;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getBinaryData() {
		return binaryData;
	}

	public void setBinaryData(String binaryData) {
		this.binaryData = binaryData;
	}

	@Override
	public String toString() {
		return "ClassPojo [FileName = " + fileName + ", BinaryData = " + binaryData + "]";
	}
}
