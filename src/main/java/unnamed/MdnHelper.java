package unnamed;

import com.mttk.api.util.StringUtil;
import com.telnelix.as.api.core.MDN;
import com.telnelix.as.api.core.MDN_RESULT;
import com.telnelix.as.api.core.Message;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.StringTokenizer;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

public final class MdnHelper {

	public static void calculateContentMic(Message message, MimeBodyPart body) throws MessagingException, IOException, GeneralSecurityException{
		String algorName = message.get("MIC_ALGORITHM");
		if(StringUtil.isEmpty(algorName)){
			throw new RuntimeException("No mic algorithm is set.");
		}
		String contentMic = SmimeUtil.computeMic(body, algorName, message.getBool("COMPRESSED")||message.getBool("SIGNED")||message.getBool("ENCRYPTED"));
		message.set("CONTENT_MIC", contentMic);
	}
	
	/**
	 * Analysis the MIC algorithm from the value of Disposition-Notification-Options header
	 * 
	 * @param mdnOptions The value of Disposition-Notification-Options header
	 * eg: signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional,SHA-1
	 *  
	 * */
	public static String parseMicAlgorithm(String mdnOptions) {
				
		if (StringUtil.isEmpty(mdnOptions)){
			return "SHA1";
		}
		
		StringTokenizer stringTokenizer = new StringTokenizer(mdnOptions, ";");
		// signed-receipt-protocol=optional, pkcs7-signature, in either order with the micalg, or left out
		String micalgOption = null;
		while (stringTokenizer.hasMoreTokens()) {
			// signed-receipt-micalg=optional,SHA-1
			String token = stringTokenizer.nextToken();
			if (token.trim().toLowerCase().startsWith("signed-receipt-micalg")) {
				micalgOption = token;
			}
		}
		if (micalgOption == null) {
			return "SHA1";
		}
		stringTokenizer = new StringTokenizer(micalgOption, ",");
		// signed-receipt-micalg=optional
		stringTokenizer.nextToken();
		
		if (stringTokenizer.hasMoreTokens()){
			return stringTokenizer.nextToken().trim();
		}else{
			throw new RuntimeException("No MIC is found, invalid format?" + mdnOptions);
		}
	}

	/**
	 * Verify if the received mic matches the content mic
	 * 
	 * @param contentMic the locally computed mic
	 * @param receivedMic the mic received from the partner
	 * @return true if both mics match, ignoring spaces, dashes and case
	 */
	public static boolean matchesMic(String contentMic, String receivedMic) {
		if (StringUtil.isEmpty(contentMic) || StringUtil.isEmpty(receivedMic)){
			return false;
		}
		
		contentMic = normalizeMic(contentMic);
		receivedMic = normalizeMic(receivedMic);
		
		return contentMic.equals(receivedMic);
	}

	static String normalizeMic(String mic) {
		mic = mic.replaceAll(" ", "");
		mic = mic.replaceAll("-",  "");
		mic = mic.toLowerCase();
		return mic;
	}

	public static void setReceivedMic(Message message, MDN mdn) {
		String mic = message.get("CONTENT_MIC");
		if (StringUtil.isEmpty(mic)){
			return;
		}
		mdn.set("Received-content-MIC", mic);
	}

	public static MDN_RESULT parseMdnResult(String disposition) throws Exception {
		if(StringUtil.isEmpty(disposition)){
			return null;
		}
		
		//Disposition:automatic-action/MDN-sent-automatically; processed/warning:Failed at HttpAdapter
		StringTokenizer st1 = new StringTokenizer(disposition, ";");
		if(st1.countTokens() != 2){
			throw new Exception("Invalid disposition ["+disposition+"], it should be two parts seperated by \";\"");
		}
		String mode = st1.nextToken();//automatic-action/MDN-sent-automatically
		String disp = st1.nextToken();//processed/warning:Failed at HttpAdapter
		
		StringTokenizer st2 = new StringTokenizer(mode, "/");
		if(st2.countTokens() != 2){
			throw new Exception("Invalid disposition mode["+mode+"], it should be two parts seperated by \"/\"");
		}
		st2.nextToken();//automatic-action
		st2.nextToken();//MDN-sent-automatically
		
		StringTokenizer st3 = new StringTokenizer(disp, "/");
		
		String status = null;
		String errorInfo = null;
		if(st3.countTokens() == 1){
			status = st3.nextToken().trim();//processed
		}else if(st3.countTokens() == 2){
			status = st3.nextToken().trim();//processed/warning
			String pre = st3.nextToken();//warning:Failed at HttpAdapter
			
			StringTokenizer st4 = new StringTokenizer(pre, ":");
			if(st4.countTokens() == 1){
				errorInfo = st4.nextToken();
			}else if(st4.countTokens() == 2){
				errorInfo = st4.nextToken().trim();
				st4.nextToken();//Failed at HttpAdapter
			}else{//error can only be one:text
				throw new Exception("Invalid disposition extension["+pre+"], it should be one or two parts seperated by \":\"");
			}
			
		}else{
			throw new Exception("Invalid disposition part["+st3+"], it should be one or two parts seperated by \"/\"");
		}

		if("failed".equalsIgnoreCase(status) ||
		   "error".equalsIgnoreCase(errorInfo) ||
		   "warning".equalsIgnoreCase(errorInfo) ||
		   "unexpected-processing-error".equalsIgnoreCase(errorInfo)){
			 return MDN_RESULT.NEGATIVE;
		}else{
			return MDN_RESULT.PASITIVE;
		}
	}

}
