/*
 * Signs and encrypts the single XML file in a folder into a CMS binary file in that same folder.
 * The constructor requires exactly one .xml file, exactly one .p12 or .pfx file and at least one
 * .cer or .crt file, and reserves a new output file. createBin then opens the keystore with the
 * given password, makes every certificate file plus the signer's own certificate a recipient, and
 * streams the XML through CmsSecuredOutputStream. main runs this from the command line with a
 * folder and a password, and otherwise opens the Swing panel.
 */
package nl.syrira.pvm.xml.route.mediq;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import nl.syrira.core.crypto.Keystore;
import nl.syrira.core.crypto.impl.CmsSecuredOutputStream;
import nl.syrira.core.crypto.impl.DefaultKeystore;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Versleutelt XML bestand met Mediq input naar CMS binairy.
 *
 */
public class MediqCryptor {
	
	/**
	 * Matched against the names of the installed look-and-feels in startGUI; being public and
	 * non-final, it can be changed before the GUI starts.
	 */
	public static String PREFERRED_LOOK_AND_FEEL = "Nimbus";

	File datafile;
	File keystorefile;
	List<File> pubkeys = new ArrayList<File>();
	File outfile;
	PrintStream out = System.out;
	
	public MediqCryptor(String folder) throws FileNotFoundException{
		File dir = new File(folder);
		
		if(dir.isDirectory() && dir.exists()){
		
			
			Collection<File> c = FileUtils.listFiles(dir, new String[]{"xml"}, false);
			// Exactly one match is required: with zero or two .xml files datafile stays null, and
			// the check below reports it.
			if(c.size() == 1){
				this.datafile = c.iterator().next();
			}
			
			c = FileUtils.listFiles(dir, new String[]{"p12", "pfx"}, false);
			if(c.size() == 1){
				this.keystorefile = c.iterator().next();
			}
			
			c = FileUtils.listFiles(dir, new String[]{"cer", "crt"}, false);
			if(c.size() > 0){
				this.pubkeys.addAll(c);
			}
			
			if(this.datafile == null || this.keystorefile == null || this.pubkeys.size() <= 0){
				throw new FileNotFoundException("Missing required files:" +
						(this.datafile == null ? " .xml" : "") +
						(this.keystorefile == null ? " .p12" : "") +
						(this.pubkeys.size() == 0 ? " .cer" : ""));
			}
			
			try {
				// createTempFile creates an empty file with a unique name starting with mediq- and
				// ending in .bin, so repeated runs do not overwrite earlier output.
				this.outfile = File.createTempFile("mediq-", ".bin", dir);
			} catch (IOException e) {
				throw new FileNotFoundException("Cannot create output file in " + folder + ": " + e.getMessage());
			}
		}else{
			throw new FileNotFoundException("Missing folder: " + folder);
		}
	}
	
	public static void main(String[] args) throws CertificateException, IOException{

		// With fewer than two arguments the GUI starts, using an optional first argument as the
		// initial folder; with two or more arguments the folder and password are used without a
		// window.
		if(args.length < 2){
			Security.addProvider(new BouncyCastleProvider());
			startGUI(args); 
		}else{
			if(args.length < 2){
				System.err.print("Usage:\n\t MediqCryptor [folder] [password]\n\nThe folder should contain 1 p12, 1 xml and 1 or more cer file. The p12 password is the second argument.\n");
				System.exit(27);
			}
			
			Security.addProvider(new BouncyCastleProvider());
			File bin = new MediqCryptor(args[0]).createBin(args[1], System.out);
			System.out.println("Wrote " + bin.getPath());
		}
		
	}
	
	private static void startGUI(String[] args) {
		try {
		    for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
		        if (PREFERRED_LOOK_AND_FEEL.equals(info.getName())) {
		            UIManager.setLookAndFeel(info.getClassName());
		            break;
		        }
		    }
		} catch (Exception e) {
		    // If Nimbus is not available, the default look and feel is used.
		}
		
		String start = null;
		if(args.length > 0){
			start = args[0];
		}
		
		
		// The panel is built on the calling thread; only the frame creation is handed to the event
		// thread.
		final JPanel main = new MediqCryptorPanel(start);
		
		SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	JFrame frame =  new JFrame(); 

            	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            	frame.setTitle("Mediq Inclusielijst versleutelen");
            	frame.setSize(800, 500);
            	frame.setContentPane(main);
            	frame.setVisible(true);
            }
        });
	}

	File createBin(String password, PrintStream outLog) throws IOException, CertificateException {
		
		Keystore signerKeystore = new DefaultKeystore(this.keystorefile.getPath(), password);
		CertificateFactory factory = CertificateFactory.getInstance("X509"); 
		// One slot for each certificate file plus a last slot for the signer's certificate; for
		// example, two .cer files fill indexes 0 and 1, and index 2 holds the signer.
		Certificate[] recipients = new Certificate[this.pubkeys.size()+1];
		InputStream is = null;
		
		for(int i = 0; i < pubkeys.size(); i++){
			is = new FileInputStream(pubkeys.get(i));
			try {
				recipients[i] = factory.generateCertificate(is);
			} finally {
				is.close();
			}
			outLog.println(this.pubkeys.get(i).getName() + ": " +
					((X509Certificate)recipients[i]).getSubjectDN());
		}
		recipients[this.pubkeys.size()] = signerKeystore.getCertificate();

		outLog.println("Bestand "+this.datafile.getName()+" wordt beveiligd.");
		OutputStream sink = new FileOutputStream(this.outfile);
		
		CmsSecuredOutputStream out = new CmsSecuredOutputStream(sink,
				signerKeystore, recipients);

		is = new FileInputStream(datafile);
		
		IOUtils.copy(is, out);
		out.close();
		is.close();
		
		return this.outfile;
		
	}

}
