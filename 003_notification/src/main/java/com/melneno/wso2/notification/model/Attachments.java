/*
 * JAXB root type for the attachment payload: an Attachments element holding any number of
 * Attachment children, collected into one list.
 */
package com.melneno.wso2.notification.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "Attachments")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Attachments", propOrder = { "attachment"
})
public class Attachments {
	@XmlElement(name = "Attachment")
	protected List<Attachment> attachment;

	// The list is created on the first call, so callers never see null. The live list is returned,
	// so anything added through it is kept.
	public List<Attachment> getAttachment() {
		if (attachment == null) {
			attachment = new ArrayList<Attachment>();
		}
		return attachment;
	}

	@Override
	public String toString() {
		// Shows every entry, or null when the list was never populated.
		return "ClassPojo [attachment = " + attachment + "]";
	}
}
