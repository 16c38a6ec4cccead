/*
 * Unit tests for the licence checks in AES and its inner LicenseAuthorization class. Every test
 * shares one AES instance, and the inner-class objects are built from it. The helper methods make
 * LicenseInfo objects with expiry dates set relative to now, and they catch the SecurityException
 * thrown on a refusal. The tests cover keys that fail to decode, expiry, product and domain rules,
 * and URL-token decoding.
 */
package Galvilio.Dext5.License.Library.General.Security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import org.junit.jupiter.api.Test;

public class AESTest {
	/**
	 * One day in milliseconds, 24*60*60*1000 = 86,400,000, used to set expiry dates one day ahead
	 * of or behind now.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private final AES aes = new AES();
	/**
	 * LicenseAuthorization is an inner class, so it has to be created through an AES instance.
	 */
	private final AES.LicenseAuthorization authorization = aes.new LicenseAuthorization();

	private AES.LicenseInfo licenseInfo(long expireFromNow, String domainList) {
		AES.LicenseInfo licenseInfo = aes.new LicenseInfo();
		licenseInfo.setProductKey("P1");
		// A negative offset gives a licence that has already expired.
		licenseInfo.setExpireDate(new Date(System.currentTimeMillis() + expireFromNow));
		licenseInfo.setDomainList(domainList);
		return licenseInfo;
	}

	private String refusal(AES.LicenseInfo licenseInfo, String productKey, String domain) {
		// Returns the refusal message so that tests can compare its exact text.
		return assertThrows(SecurityException.class, () -> authorization.ValidateLicense(licenseInfo, productKey, domain)).getMessage();
	}

	@Test
	public void checkLicenseRefusesMadeUpKey() throws Exception {
		assertEquals("Invalid license Key", authorization.CheckDext5UploadLicense("P1", "not-a-key", "example.com"));
	}

	@Test
	public void checkLicenseRefusesKeyThatDoesNotDecodeOrDecrypt() throws Exception {
		// not Base64, not a whole AES block, a block whose padding does not check
		for (String licenseKey : new String[] {"!!!!0", "AAAA0", "_____________________w2"}) {
			assertEquals("Invalid license Key", authorization.CheckDext5UploadLicense("P1", licenseKey, "example.com"));
		}
	}

	@Test
	public void validateLicenseAcceptsListedDomain() {
		authorization.ValidateLicense(licenseInfo(DAY, "example.com"), "P1", "example.com");
	}

	@Test
	public void validateLicenseRefusesExpiredWrongProductAndUnlistedDomain() {
		AES.LicenseInfo expired = licenseInfo(-DAY, "example.com");
		// The message includes the Date's toString, so it is built from the same object instead of
		// being hard-coded.
		assertEquals("License Expired On: " + expired.getExpireDate(), refusal(expired, "P1", "example.com"));
		assertEquals("Invalid Product Key: P2", refusal(licenseInfo(DAY, "example.com"), "P2", "example.com"));
		// an entry without * matches the whole domain only
		assertEquals("Invalid Domain: shop.example.com", refusal(licenseInfo(DAY, "example.com"), "P1", "WWW.Shop.Example.com"));
	}

	@Test
	public void validateLicenseAcceptsDomainRules() {
		AES.LicenseInfo licenseInfo = licenseInfo(DAY, "www.Example.com,*.example.org");
		for (String domain : new String[] {"WWW.EXAMPLE.COM", "*.example.com", "shop.example.org", "localhost", "127.0.0.1"}) {
			authorization.ValidateLicense(licenseInfo, "P1", domain);
		}
	}

	@Test
	public void urlTokenDecodeMapsUrlCharactersAndPadding() throws Exception {
		assertArrayEquals(new byte[] {(byte) 0xfb, (byte) 0xff}, authorization.UrlTokenDecode("-_81"));
	}

	@Test
	public void urlTokenDecodeEmptyAndBadPaddingCount() throws Exception {
		// Null and empty input give an empty array, while a bad padding count gives null.
		assertArrayEquals(new byte[0], authorization.UrlTokenDecode(null));
		assertArrayEquals(new byte[0], authorization.UrlTokenDecode(""));
		assertNull(authorization.UrlTokenDecode("AAAA!"));
	}
}
