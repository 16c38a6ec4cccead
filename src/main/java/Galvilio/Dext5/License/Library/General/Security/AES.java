/*
 * Checks a license key against a product key and a request domain. CheckDext5UploadLicense decodes
 * the key from URL-safe Base64 and AES-decrypts it. It splits the plain text into a product key,
 * an expiry date and a comma-separated domain list, and stores these in a LicenseInfo.
 * ValidateLicense then tests them in turn: expiry first, then product key, then domain. The first
 * failing check throws, and the caller turns that exception into the returned message. Both nested
 * classes are inner, non-static classes, so each instance needs an enclosing AES instance.
 */
package Galvilio.Dext5.License.Library.General.Security;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

public class AES {
	
    /**
     * Holds the fields decoded from a license key; ValidateLicense reads the fields directly
     * rather than through the getters.
     */
    public class LicenseInfo{
        public String ProductKey = "";
        Date ExpireDate = new Date();
        public String DomainList = "";
        
        public String getProductKey() {
			return ProductKey;
		}
		public void setProductKey(String productKey) {
			ProductKey = productKey;
		}
		public Date getExpireDate() {
			return ExpireDate;
		}
		public void setExpireDate(Date expireDate) {
			ExpireDate = expireDate;
		}
		public String getDomainList() {
			return DomainList;
		}
		public void setDomainList(String domainList) {
			DomainList = domainList;
		}
    }
	/**
	 * Holds no state of its own; the constants are compile-time values, which is why they may be
	 * static inside an inner class.
	 */
	public class LicenseAuthorization{
		private static final String charEncoding = "UTF-8";
		private static final String cipherTransformation = "AES/CBC/PKCS5Padding";
	    private static final String aesEncryptionAlgorithm = "AES";
		
		/**
		 * Returns "ok" when the license passes, or else the message of the first exception thrown,
		 * so callers must compare the result with "ok" rather than expect an exception.
		 */
		public String CheckDext5UploadLicense(String productKey, String licenseKey,String domain) throws Exception {
	    	String ret = "";
			
	    	try{
	    		 String[] decryptDataAry = null;
	    		 String decryptData;
	    		 try{
	    			 // Decrypt license key
		        	 decryptData = Decrypt(licenseKey, "LICENSE_DECRYPTION_KEY");
		        	 
		        	 // The decrypted text is expected to have the form
		        	 // productKey|yyyy-MM-dd|domains; any decryption or decoding failure above is
		        	 // reported only as "Invalid license Key".
		        	 decryptDataAry = decryptData.split("\\|");
	    		 } catch (Exception ex){
	    			 throw new SecurityException("Invalid license Key");
	    		 }
	    		// Get license key components 
	        	 LicenseInfo licenseInfo = new LicenseInfo();
	        	 licenseInfo.setProductKey(decryptDataAry[0]);
	        	 
	        	 // A missing field or an unparseable date is not caught by the inner handler; its
	        	 // message comes back from the outer catch.
	        	 String expireDateFrom = decryptDataAry[1];
	        	 SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd");
	        	 Date expireDateTo = transFormat.parse(expireDateFrom);
	        	 licenseInfo.setExpireDate(expireDateTo);
	        	 
	        	 licenseInfo.setDomainList(decryptDataAry[2]);

	        	 // Validate license 
	        	 ValidateLicense(licenseInfo,productKey,  domain);
	        	 
	        	 ret = "ok";
	    	} catch (Exception ex){
	    		
	    		ret = ex.getMessage();	 
	    	} 
	    	return ret;
	    }
	    
		/*
		 * Validate license
		 */
	    public void ValidateLicense(LicenseInfo licenseInfo, String productKey, String domainValue){
	    	 // lower-case the domain and remove the wildcard and www prefixes
        	 domainValue = domainValue.toLowerCase().replaceFirst("\\*.","");
        	 domainValue = domainValue.toLowerCase().replaceFirst("www.","");
        	 
	    	 // Check license expiration
        	 if (new Date().compareTo(licenseInfo.ExpireDate) <= 0) {
	        	 // Check Product Key
        		 if (productKey.equals(licenseInfo.ProductKey)){
        			 
        			// Check Domain
	        		 String[] aryDomain = licenseInfo.DomainList.split(",") ;
	        		 
	        		 String checkDomain =  ""; 
	        		 // split always yields at least one element, so the loop runs and the
	        		 // localhost check below is always reached once the product key matches.
	        		 for (int i = 0;  i < aryDomain.length; i++) {
	        			// Always allow localhost
	                	if (domainValue.equals("localhost") || domainValue.equals("127.0.0.1")) {
	                		return ;
	                	}
	                	
	        			// Check if domain contains any substring (started with * wildcard) of domain list
	                	if (aryDomain[i].indexOf("*") == 0 ){
	                		// For example, the entry "*.example.com" becomes "example.com", and
	                		// the request domain "shop.example.com" passes because it contains
	                		// that text.
	                		String licenseDomain = aryDomain[i].toLowerCase().replaceFirst("\\*.","");
		        			if (domainValue.indexOf(licenseDomain) > -1){
		        				return;
		        			}
	                	// Check if domain matches exactly, with www removed on both sides
	                	} else{
	                		String licenseDomain = aryDomain[i].toLowerCase().replaceFirst("\\*.","");
	                		licenseDomain = licenseDomain.toLowerCase().replaceFirst("www.","");
	                		if (domainValue.equals(licenseDomain)){
	                			return;
	                		}
	                	}
			        	
	        		 }
	        		 // Reached only when no entry matched, so an empty domain list accepts only
	        		 // localhost.
	        		 throw new SecurityException("Invalid Domain: " + domainValue);
	        	 } else {
	        		 throw new SecurityException("Invalid Product Key: " + productKey);
	        	 }
        	 }else {
        		 throw new SecurityException("License Expired On: " + licenseInfo.ExpireDate.toString());
        	 }
    	
	    }
	    
	    /**
	     * Decrypt given cipher to plain text
	     * @param cipherText
	     * @param key
	     * @param initialVector
	     * @return a byte array containing plain text
	     * @throws NoSuchAlgorithmException 
	     * @throws NoSuchPaddingException 
	     * @throws InvalidKeyException 
	     * @throws InvalidAlgorithmParameterException 
	     * @throws IllegalBlockSizeException 
	     * @throws BadPaddingException 
	     */
	    
	    // 바이트 배열로 키값 받음.
	    private byte[] Decrypt(byte[] cipherText, byte[] key,
	    	    						  byte[] initialVector) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
	    	    // CBC with PKCS5 padding; a wrong key or IV usually shows up as a
	    	    // BadPaddingException from doFinal.
	    	    Cipher cipher = Cipher.getInstance(cipherTransformation);
	    	    SecretKeySpec secretKey = new SecretKeySpec(key, aesEncryptionAlgorithm);
	    	    IvParameterSpec ivParameterSpec = new IvParameterSpec(initialVector);
	    	    cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
	    	    cipherText = cipher.doFinal(cipherText);
	    	    return cipherText;
	    }
	    
	    /****************************************************************************
	     * Gets the raw bytes from a key string, doing any encoding steps necessary.*
	     ***************************************************************************/
	    private byte[] getKeyBytes(String key) throws UnsupportedEncodingException {
	        // AES-128 needs exactly 16 key bytes. Shorter keys are padded with zero bytes, and
	        // longer keys are cut to their first 16 UTF-8 bytes.
	        byte[] keyBytes = new byte[16];
	        byte[] parameterKeyBytes = key.getBytes(charEncoding);
	        System.arraycopy(parameterKeyBytes, 0, keyBytes, 0,
	                Math.min(parameterKeyBytes.length, keyBytes.length));
	        return keyBytes;
	    }
	    
	    /////////////////////////
		// 내부 함수: the key bytes also serve as the IV
		//////////////////
	    private String Decrypt(String encryptedText, String key) throws KeyException, GeneralSecurityException, GeneralSecurityException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException, Exception {
	    	byte[] cipheredBytes = UrlTokenDecode(encryptedText);
	    	byte[] keyBytes = getKeyBytes(key); 
	    	// The plain text is read as UTF-8, matching the encoding used for the key.
	    	return new String(Decrypt(cipheredBytes,keyBytes,keyBytes), charEncoding);
	    }
	    
	    /**
	     * Decodes a byte array from a modified Base-64 string.
	     */
	    public byte[] UrlTokenDecode(String input) throws Exception {
	    	String cipherdata = input;
	        if(cipherdata == null) {
	            return new byte[0];
	        }
	        int len = cipherdata.length();
	        if(len < 1) {
	            return new byte[0];
	        }
	        // # of modified base-64 padding characters at the end
	        int numPadChars = cipherdata.charAt(len - 1) - '0';
	        if((numPadChars < 0) || numPadChars > 10) {
	            return null;
	        }
	       
	        // For example, "ab-_2" gives len 5 and numPadChars 2, so the array has 6 chars and
	        // becomes "ab+/==" before decoding.
	        char[] base64Chars = new char[len - 1 + numPadChars];
	        // Copy in the significant (non padding) characters
	        for (int iter = 0; iter < len - 1; iter++) {
	            char c = cipherdata.charAt(iter);
	            // Maps the URL-safe characters back to the standard Base64 alphabet that
	            // Base64.getDecoder expects.
	            switch(c) {
	                case '-':
	                    base64Chars[iter] = '+';
	                    break;
	                case '_':
	                    base64Chars[iter] = '/';
	                    break;
	                default:
	                    base64Chars[iter] = c;
	                   	 break;
	            }
	        }
	        // Add the padding characters back
	       
	        for (int iter = len - 1; iter < base64Chars.length; iter++) {
	            base64Chars[iter] = '=';
	        }
	        String assembledString = String.copyValueOf(base64Chars);
	        // The standard decoder throws IllegalArgumentException on malformed input;
	        // CheckDext5UploadLicense turns this into "Invalid license Key".
	        return Base64.getDecoder().decode(assembledString);
	    }
	}
}
