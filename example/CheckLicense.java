/*
 * Runs one licence check from the command line: product key, licence key and domain come in as the
 * three arguments, and the result string is printed.
 */
import Galvilio.Dext5.License.Library.General.Security.AES;

/*
 * Checks a licence key: java -cp target/classes example/CheckLicense.java PRODUCT_KEY LICENSE_KEY DOMAIN
 */
public class CheckLicense {
	public static void main(String[] args) throws Exception {
		AES.LicenseAuthorization licenseAuthorization = new AES().new LicenseAuthorization();
		System.out.println(licenseAuthorization.CheckDext5UploadLicense(args[0], args[1], args[2]));
	}
}
