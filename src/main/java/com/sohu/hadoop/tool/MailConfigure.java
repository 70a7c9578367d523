package com.sohu.hadoop.tool;

import org.apache.hadoop.conf.Configuration;

/**
 * SMTP settings for alert mails, read from the Hadoop configuration (driver.xml once DriverBase
 * has registered it).
 */
public class MailConfigure {
	private String smtpHost;
	private int smtpPort;
	private String sender;

	public MailConfigure() {
		Configuration conf = new Configuration();
		smtpHost = conf.get("mail.smtp.host", "localhost");
		smtpPort = conf.getInt("mail.smtp.port", 25);
		sender = conf.get("mail.from", "hadoop@localhost");
	}

	public String getSmtpHost() {
		return smtpHost;
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public String getSender() {
		return sender;
	}
}
