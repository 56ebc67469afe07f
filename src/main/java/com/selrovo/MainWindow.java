/*
 * Starts the client by checking for printers, comparing its version against the update server,
 * building a fixed-size Swing window and then running the job-polling loop on the main thread.
 * Static fields set at class load hold state that the other classes read: the client ID, the
 * printer list, the default printer, the log text area and the executable path. Request and
 * JobListener report through log and now, and log drops text until initialize has created the text
 * area.
 */
package com.selrovo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

public class MainWindow {

	private JFrame frmWebPrintingApp;

	private JTextField guid;
	
	private Request request = new Request();
	
	//Version Info
	public static final String versionURL = System.getProperty("update.server", "https://printing-app.example")+"/version.txt"; 
	/**
	 * Shares the update.server system property with versionURL; when the property is unset, both
	 * fall back to the same built-in host.
	 */
	public static final String appUrl = System.getProperty("update.server", "https://printing-app.example")+"/app.jar"; 
	/**
	 * Stays 0 until the constructor stores the server's answer; downloadNewVersion reads it to
	 * name the downloaded jar.
	 */
	public static double latestAppVersion = 0; 
	/**
	 * Compared as a double against latestAppVersion, so a server answer of 0.6 counts as newer and
	 * 0.5 does not.
	 */
	public static double appVersion = 0.5;
	public static String appTitle = "NOVA Printing App - "+appVersion;
	
	//Other
	public static String osName = System.getProperty("os.name").toLowerCase();
	/**
	 * This relative path resolves against the working directory, and whether the file exists
	 * decides if the dependency button is shown.
	 */
	public static File pdfToPrinterExe = new File("PDFtoPrinter.exe");
	/**
	 * Static so that log can reach it from any class; it stays null until initialize runs.
	 */
	public static JTextArea textArea;
	/**
	 * main calls run on this object directly, so the polling loop runs on the main thread and main
	 * never returns from it.
	 */
	public static JobListener thread = new JobListener();
	/**
	 * Computed once when the class loads, which can create client.ini before any dialog or window
	 * appears.
	 */
	public static String clientID = getClientID();
	/**
	 * A null flavor and null attributes request every print service; main exits when this array is
	 * empty.
	 */
	public static PrintService[] listOfPrinters = PrintServiceLookup.lookupPrintServices(null, null);
	public static PrintService defaultPrinter = PrintServiceLookup.lookupDefaultPrintService();
    
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) throws Exception {

		//Exit if there is no printer to print to
		if(listOfPrinters.length == 0) 
		{
			// The dialog blocks until the user dismisses it, and the process then exits before any
			// version check or polling.
			JOptionPane.showMessageDialog(null, "No printers were found on this computer.", appTitle, JOptionPane.ERROR_MESSAGE, null);
			System.exit(0);
		}
		
		if(defaultPrinter == null) 
		{
			JOptionPane.showMessageDialog(null, "No default printer was found on this computer.", appTitle, JOptionPane.ERROR_MESSAGE, null);
			System.exit(0);
		}
		
		
		// invokeAndWait builds the window on the event dispatch thread and returns only after it
		// finishes, so textArea exists before the polling loop starts logging.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				try {
					
					MainWindow window = new MainWindow();
					window.frmWebPrintingApp.setTitle(appTitle);
					window.frmWebPrintingApp.setVisible(true);
					
				} catch (Exception e) {
					// A failure here is only printed, and main still goes on to start the polling
					// loop.
					e.printStackTrace();
				}
			}
		});
		
		
		//Start executing
		thread.run();
	}

	/**
	 * Create the application.
	 */
	public MainWindow() {
		
		// getLatestVersion returns 0 on any failure, and 0 > 0.5 is false, so an unreachable
		// update server lets startup continue normally.
		latestAppVersion = request.getLatestVersion();
		
		if(latestAppVersion > appVersion) 
		{
			JOptionPane.showMessageDialog(null, "You are not running the latest version ("+latestAppVersion+") of the App", appTitle, JOptionPane.ERROR_MESSAGE, null);
			
			// downloadNewVersion reads latestAppVersion, so that field must be set before this
			// call.
			if(request.downloadNewVersion()) 
			{
				JOptionPane.showMessageDialog(null, "App Updated. Execute new version file next time.", appTitle, JOptionPane.INFORMATION_MESSAGE, null);
			}
			else 
			{
				JOptionPane.showMessageDialog(null, "Error Downloading Update", appTitle, JOptionPane.ERROR_MESSAGE, null);
			}
			
			
			// The process exits whether or not the download succeeded, so an outdated build never
			// reaches initialize or the polling loop.
			System.exit(0);
		}
		
		
		initialize();
		
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frmWebPrintingApp = new JFrame();
		// Images load from the classpath root, so the images folder must be packaged with the jar.
		frmWebPrintingApp.setIconImage(Toolkit.getDefaultToolkit().getImage(MainWindow.class.getResource("/images/print.png")));
		frmWebPrintingApp.setResizable(false);
		frmWebPrintingApp.setBounds(100, 100, 460, 430);
		// Closing the window ends the JVM, which also stops the polling loop running on the main
		// thread.
		frmWebPrintingApp.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JLabel lblClientID = new JLabel("Client ID");

		guid = new JTextField();
		lblClientID.setLabelFor(guid);
		guid.setEditable(false);
		guid.setColumns(35);
		guid.setText(clientID);
		
		JButton btnCopyID = new JButton("Copy");
		btnCopyID.setIcon(new ImageIcon(MainWindow.class.getResource("/images/copy.png")));
		btnCopyID.setToolTipText("Copy client ID to clipboard");
		btnCopyID.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				// The null owner means no callback runs when another program later takes over the
				// clipboard.
				StringSelection stringSelection = new StringSelection(guid.getText());
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(stringSelection, null);
			}
		});
		
		
		JLabel lblPrinters = new JLabel("Printers");
		lblPrinters.setLabelFor(lblPrinters);
		
		
		JLabel lblOutput = new JLabel("Logs");
		
		JLabel lblDefault = new JLabel("Default");
		
		
		JLabel defaultPrinterLabel = new JLabel(defaultPrinter.getName());
		
		//Start and stop buttons
		JButton onButton = new JButton("");
		// Both toggle buttons are created hidden; the flag they change is read by JobListener at
		// the start of each five-second cycle.
		onButton.setVisible(false);
		onButton.setToolTipText("Start thread");
		onButton.setIcon(new ImageIcon(MainWindow.class.getResource("/images/play.png")));
		onButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		onButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Sets the flag only when it is false, so a repeated click just logs a message.
                if (JobListener.keepRunning) {
                	log("Thread Already Running");
                } else {
                	JobListener.keepRunning = true;
                	log("THREAD STARTED "+now());
                }
            }
        });
		
		
		JButton offButton = new JButton("");
		offButton.setVisible(false);
		offButton.setToolTipText("Stop thread");
		offButton.setIcon(new ImageIcon(MainWindow.class.getResource("/images/pause.png")));
		offButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clearing the flag does not interrupt a request already in progress; polling
                // pauses from the next cycle on.
                if (!JobListener.keepRunning) {
                	log("Thread Already Stopped");
                } else {
                	JobListener.keepRunning = false;
                	log("THREAD STOPPED "+now());
                }
            }
        });
		

		JScrollPane scrollPaneLogs = new JScrollPane();
		scrollPaneLogs.setMaximumSize(new Dimension(120,120));
		JScrollPane scrollPanePrinters = new JScrollPane();
		scrollPanePrinters.setMaximumSize(new Dimension(120,120));
		
		JLabel labelVersion = new JLabel(appVersion+"");
		labelVersion.setFont(new Font("Tahoma", Font.PLAIN, 10));
		labelVersion.setForeground(Color.GRAY);
		
		
		JButton btnDownloadDependencies = new JButton("Download Dependencies");
		// osName is lower-cased, so contains("windows") matches names such as "Windows 11". The
		// button appears only on Windows and only when the executable is absent.
		if(!osName.contains("windows") || pdfToPrinterExe.isFile()) {
			btnDownloadDependencies.setVisible(false);
		}
		
		btnDownloadDependencies.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                // The download runs on the event dispatch thread, so the window does not respond
                // until it returns; the button hides only once the file exists.
                if(request.downloadDependencies()) 
                {
                	btnDownloadDependencies.setVisible(false);
                }
            }
        });
		btnDownloadDependencies.setIcon(new ImageIcon(MainWindow.class.getResource("/images/down.png")));
		btnDownloadDependencies.setAlignmentX(Component.CENTER_ALIGNMENT);

		GroupLayout groupLayout = new GroupLayout(frmWebPrintingApp.getContentPane());
		// Labels form the left column and the fields and buttons the right. GroupLayout requires
		// each component to appear in both this group and the vertical group below.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGap(21)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblPrinters)
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
								.addComponent(labelVersion, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
									.addComponent(lblDefault, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.addComponent(lblClientID, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.addComponent(lblOutput, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE)))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addGroup(groupLayout.createSequentialGroup()
									.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
										.addComponent(guid, GroupLayout.PREFERRED_SIZE, 244, GroupLayout.PREFERRED_SIZE)
										.addComponent(btnDownloadDependencies, GroupLayout.PREFERRED_SIZE, 227, GroupLayout.PREFERRED_SIZE))
									.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
										.addGroup(groupLayout.createSequentialGroup()
											.addGap(18)
											.addComponent(onButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
											.addPreferredGap(ComponentPlacement.RELATED)
											.addComponent(offButton, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
											.addGap(2))
										.addGroup(groupLayout.createSequentialGroup()
											.addPreferredGap(ComponentPlacement.RELATED)
											.addComponent(btnCopyID, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
								.addComponent(defaultPrinterLabel, GroupLayout.PREFERRED_SIZE, 173, GroupLayout.PREFERRED_SIZE)
								.addComponent(scrollPaneLogs, GroupLayout.DEFAULT_SIZE, 342, Short.MAX_VALUE)
								.addComponent(scrollPanePrinters, GroupLayout.DEFAULT_SIZE, 342, Short.MAX_VALUE))))
					.addGap(421))
		);
		// Rows from top to bottom are client ID, printers, default printer, logs, and then the
		// buttons with the version label.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblClientID, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
						.addComponent(guid, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnCopyID))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblPrinters, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
						.addComponent(scrollPanePrinters, GroupLayout.DEFAULT_SIZE, 141, Short.MAX_VALUE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblDefault, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
						.addComponent(defaultPrinterLabel, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblOutput, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
						.addComponent(scrollPaneLogs, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(offButton, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 37, Short.MAX_VALUE)
						.addComponent(onButton, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 37, Short.MAX_VALUE)
						.addComponent(btnDownloadDependencies, GroupLayout.DEFAULT_SIZE, 37, Short.MAX_VALUE)
						.addComponent(labelVersion))
					.addContainerGap())
		);
		
		// JList shows each PrintService through its toString, and disabling it makes the list
		// display-only.
		JList list = new JList(listOfPrinters);
		list.setEnabled(false);
		scrollPanePrinters.setViewportView(list);
		
		textArea = new JTextArea();
		lblOutput.setLabelFor(textArea);
		scrollPaneLogs.setViewportView(textArea);
		textArea.setEditable(false);
		// The layout is installed last, after both scroll panes have their views.
		frmWebPrintingApp.getContentPane().setLayout(groupLayout);
	}

	/**
	 * Reads client.ini from the working directory and joins every line with no separator, so a
	 * file holding "abc" on two lines gives "abcabc". A missing file throws FileNotFoundException,
	 * which is printed and leaves the ID empty. The second block then writes a random UUID to the
	 * file and returns it, so later runs reuse that ID.
	 */
	public static String getClientID() 
	{
		String clientID = "";
		
		try {

			FileReader reader = new FileReader("client.ini");
			BufferedReader bufferedReader = new BufferedReader(reader);
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				clientID += line;
			}
			reader.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		try {
			
			if(clientID.isEmpty()) {
				clientID = UUID.randomUUID().toString();
				// Append mode writes into an existing empty file rather than replacing it; a file
				// with any non-empty content never reaches this point.
				FileWriter writer = new FileWriter("client.ini", true);
				writer.write(clientID);
				writer.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return clientID;
	}
	
	public static void log(String text) 
	{
		// Calls made before initialize, while textArea is null, and calls with blank text are
		// dropped silently.
		if(textArea != null && !text.isBlank()) 
		{
			textArea.append(text + "\n");
		}
		
	}
	
	public static String now() 
	{
		// Day-first, 24-hour format in the local time zone.
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
		LocalDateTime now = LocalDateTime.now();
		return dtf.format(now);
	}
}
