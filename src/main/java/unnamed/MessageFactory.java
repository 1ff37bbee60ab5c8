/*
 * Builds outgoing Message objects and their payloads. createMessage sets the protection flags,
 * owner, partner, ID and subject. It fills algorithm names from defaults and adds MDN request
 * headers only when an MDN is wanted, then attaches the single payload. The createPayload
 * overloads chain down to the four-argument form, each supplying one more default. The header keys
 * set here, such as MIC_ALGORITHM, are the ones MdnHelper reads later.
 */
package unnamed;

import com.mttk.api.util.StringUtil;
import com.telnelix.as.api.core.MDN_MODE;
import com.telnelix.as.api.core.Message;
import com.telnelix.as.api.core.Owner;
import com.telnelix.as.api.core.Partner;
import com.telnelix.as.api.core.Payload;

/*
 * Message(Document) Factory.
 * */
public final class MessageFactory {
	
	/**
	 * Empty or null arguments fall back as follows: messageId is generated from owner and partner,
	 * signing becomes SHA1, encryption becomes AES/256 and MIC becomes SHA1.
	 */
	public static Message createMessage(Owner me, Partner partner, 
										String messageId, String subject, 
										Payload payload, 
										boolean compressed, boolean encrypted, boolean signed,
										MDN_MODE mdnMode, boolean signedMDN,
										String dispositionNotificationTo, String receiptDeliveryOption, 
										String signAlgorithm, String encryptAlgorithm, String digestAlgorithm) {
		String dispositionOptions;

		Message message = new Message();
		
		message.setBool("COMPRESSED", compressed);
		message.setBool("ENCRYPTED", encrypted);
		message.setBool("SIGNED", signed);
		message.setOwner(me);
		message.setPartner(partner);
		if(StringUtil.isEmpty(messageId)){
			messageId = MimeUtil.generateMessageID(me, partner);
		}
		message.set("Message-ID", messageId);
		message.set("Subject", subject);
		if(StringUtil.notEmpty(signAlgorithm)){
			message.set("SIGN_ALGORITHM", signAlgorithm);
		}else{
			message.set("SIGN_ALGORITHM", "SHA1");
		}
		if(StringUtil.notEmpty(encryptAlgorithm)){
			message.set("ENCRYPT_ALGORITHM", encryptAlgorithm);
		}else{
			message.set("ENCRYPT_ALGORITHM", "AES/256");
		}
		if(StringUtil.notEmpty(digestAlgorithm)){
			message.set("MIC_ALGORITHM", digestAlgorithm);
		}else{
			message.set("MIC_ALGORITHM", "SHA1");
		}

		// No MDN headers at all for NONE, so dispositionNotificationTo, signedMDN and
		// receiptDeliveryOption are ignored then.
		if(mdnMode != MDN_MODE.NONE){
			if (StringUtil.isEmpty(dispositionNotificationTo)){
				// Address to which the MDN is sent; defaults to the owner's identifier.
				message.set("Disposition-Notification-To", me.getIdentifier());
			}else{
				message.set("Disposition-Notification-To", dispositionNotificationTo);
			}
			
			// Reads MIC_ALGORITHM after defaulting, so the options header always names an
			// algorithm. With "SHA-256" it becomes "signed-receipt-protocol=optional,
			// pkcs7-signature; signed-receipt-micalg=optional,SHA-256", which
			// MdnHelper.parseMicAlgorithm reads back as "SHA-256".
			if(signedMDN){
				dispositionOptions = buildMdnOptions(mdnMode, signedMDN, message.get("MIC_ALGORITHM"));
				if(dispositionOptions != null){
					message.set("Disposition-Notification-Options", dispositionOptions);
				}
			}

			// Only asynchronous MDNs carry a delivery address; for SYNC the value is dropped.
			if(mdnMode == MDN_MODE.ASYNC && StringUtil.notEmpty(receiptDeliveryOption)){
				message.set("Receipt-Delivery-Option", receiptDeliveryOption);
			}
		}
		
		// Exactly one payload per message.
		message.setPayloads(new Payload[]{payload});
		return message;
	}

	/**
	 * Returns null for mode NONE or an unsigned receipt; callers skip the header on null.
	 */
	private static String buildMdnOptions(MDN_MODE mdnMode, boolean signed, String digest) {
		if(MDN_MODE.NONE == mdnMode){
			//If MDN is not requested
			return null;
		}

		if(signed){
			return "signed-receipt-protocol=optional, pkcs7-signature; " +
							   "signed-receipt-micalg=optional," + digest;
		}
		
		return null;
	}
	
	/**
	 * Only the MIME type gets a default; the transfer encoding is passed through as given, even
	 * when null.
	 */
	public static Payload createPayload(byte[] content, String filename, String mimeType, String contentTransferEncoding){
		if(StringUtil.isEmpty(mimeType)){
			mimeType = "application/octet-stream";
		}
		return new Payload(content, filename, mimeType, contentTransferEncoding);
	}
	
	
	public static Payload createPayload(byte[] content, String filename){
		// Defaults to binary encoding and, through the null type, application/octet-stream.
		return createPayload(content, filename, null, "binary");
	}
	
	public static Payload createPayload(byte[] content){
		// Fixed file name when the caller supplies none.
		return createPayload(content, "content.data");
	}
	
	public static MDN_MODE analysisMDNMode(Message message){
		return MimeUtil.analysisMDNMode(message);
	}


}
