/*
 * Swing form that collects a folder and a p12 password, runs MediqCryptor.createBin and shows the
 * outcome. Every log line goes into the shared logging buffer, and after each line the text area
 * is refreshed from the whole buffer on the event thread. The status label at the bottom shows
 * either the output path or a warning with the error. The encryption runs inside the button
 * handler on the event thread, so the window waits until it finishes.
 */
package nl.syrira.pvm.xml.route.mediq;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.io.output.ByteArrayOutputStream;

class MediqCryptorPanel extends JPanel {
	
	private static final long serialVersionUID = 1L;
	private JTextField password;
	private JTextField folder;
	private JFileChooser fc;
	private JLabel statusLine;
	private File lastOutput;
	private JTextArea text;
	/**
	 * The buffer grows for the panel's lifetime: each run appends a timestamp line and the
	 * MediqCryptor log, and nothing clears it.
	 */
	private ByteArrayOutputStream logging = new ByteArrayOutputStream();

	public MediqCryptorPanel (String folder){
		// A null folder shows placeholder text; if the user never picks a folder, MediqCryptor
		// rejects that text as a missing folder.
		buildGUI(folder == null ? "-- nog niet gekozen --" : folder);
	}
	
	public File getLastOutput(){
		return lastOutput;
	}

	private void buildGUI(String intialFolder) {
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(1,2,3,2));
		
		JPanel inputControls = new JPanel();
		inputControls.setLayout(new BoxLayout(inputControls, BoxLayout.Y_AXIS));
		
		fc = new JFileChooser();
		
		
		// Folder waar zich een input XML bestand + pk cer + de eigen p12 in bevinden.
		folder = new JTextField(intialFolder);
		// Because the field is not editable, the folder can only change through the chooser.
		folder.setEditable(false);
		folder.setColumns(45);
		
		JButton chooseFolder = new JButton("Kies map...");
		chooseFolder.setEnabled(true);
		chooseFolder.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				chooseFolder();
			}
		});
		
		JButton encryptButton = new JButton("Versleutel inclusielijst");
		encryptButton.setEnabled(true);
		encryptButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				
				// The pattern ends with a newline, so each timestamp forms its own log line.
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss\n");
				
				try {
					logging.write(sdf.format(new Date()).getBytes());
					// Shows the new timestamp at once; logLineAdded ignores its argument.
					logLineAdded(null);
				} catch (IOException ioe) {
					// ignore, prima
				}
				
				crypt();
			}
		});
		
		// *******************************   
		// Folder + inputbestand 
		JPanel folderPanel = new JPanel (new FlowLayout(FlowLayout.LEFT));
		folderPanel.add(labeledField("Map met inclusielijst:", folder));
		folderPanel.add(chooseFolder);
		
		// *******************************   
		// Wachtwoord  
		password = new JPasswordField(25);
		JPanel passwordPanel = new JPanel (new FlowLayout(FlowLayout.LEFT));
		passwordPanel.add(labeledField("P12 Wachtwoord:", password));
		

		// *******************************   
		inputControls.add(folderPanel);
		inputControls.add(passwordPanel);
		inputControls.add(encryptButton);

		// *******************************   
		// Logging / statuslines 
		text = new JTextArea();
		text.setEditable(false);
		logLineAdded(null);
		
		JScrollPane scrollPane = new JScrollPane(text,
				   JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				   JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());

		// *******************************   
		// Plaats controls
		add("North", inputControls);
		statusLine = new JLabel("Ready.");
		JPanel statusPanel = new JPanel();
		statusPanel.add(statusLine);
		add("South", statusPanel);
		add("Center", scrollPane);
	}

	private JComponent labeledField(String labelText, JComponent comp){
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel label = new JLabel(labelText, JLabel.TRAILING);
		label.setLabelFor(comp);
		panel.add(label);
		panel.add(comp);
		return panel;
	}
	
	private void chooseFolder(){
		// Files can be picked too; choosing a file selects its parent folder below.
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		int returnVal = fc.showDialog(MediqCryptorPanel.this, "Kies map");
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			if(file.isFile()){
				folder.setText(file.getParentFile().getPath());
			}else{
				folder.setText(file.getPath());
			}
		}
	}
	
	private String getFolder(){
		return folder.getText();
	}
	
	private void crypt(){
		try {
			// An empty field stops the run before any file access.
			String pw = password.getText();
			if(pw == null || pw.isEmpty()){
				notifyFailure("Wachtwoord ontbreekt!");
				return;
			}

			MediqCryptor mc = new MediqCryptor(getFolder());
			File result = mc.createBin(pw,
					new PrintStream(logging){
						public void println(String x){
							super.println(x);
							logLineAdded(x);
						}
			});

			lastOutput = result;
			notifySuccess("Resultaat weggeschreven als "+ result.getPath());
		} catch (FileNotFoundException e) {
			notifyFailure(e.toString());
		} catch (CertificateException e) {
			notifyFailure(e.toString());
		} catch (IOException e) {
			notifyFailure(e.toString());
		} catch (RuntimeException rte) {
			// Runtime errors show only their message, which can be null, while the checked cases
			// show the class name and message through toString.
			notifyFailure(rte.getMessage());
		}
		
		
	}

	private void logLineAdded(String string) {
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				// Replaces the whole text with the full buffer instead of appending only the new
				// line.
				text.setText(logging.toString());
			}
			
		});
	}

	private void notifySuccess(String string) {
		statusLine.setText(string);
		statusLine.setIcon(null);
	}
	
	private void notifyFailure(String string){
		// The html wrapper makes the label render the bold prefix.
		statusLine.setText("<html><strong>Probleem:</strong>" + string + "</html>");
		statusLine.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
	}
	

}
