/*
 * Static helpers for the tool jobs: today's date as a string, a JDBC connection built from a
 * DBConfigure, and alert mail through the SMTP server a MailConfigure names. None keeps state
 * between calls; each call builds its own formatter, connection or mail session.
 */
package com.sohu.hadoop.tool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class ToolKits {

	/**
	 * Today as yyyyMMdd, e.g. 20090909.
	 */
	public static String getTodayString() {
		// A new formatter per call, since SimpleDateFormat instances are not meant to be shared
		// across threads; the date follows the JVM's default time zone.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	public static Connection getConnection(DBConfigure dbConf) throws SQLException {
		// User and password stay null unless set on the DBConfigure; UigsPvUv sets only the url
		// and carries user=root inside it.
		return DriverManager.getConnection(dbConf.getUrl(), dbConf.getUser(),
				dbConf.getPassword());
	}

	/**
	 * Sends one plain-text mail addressed to every recipient. A failure is printed, not thrown,
	 * since alerts are sent from catch blocks.
	 */
	public static void sendMail(String[] to, String subject, String content,
			MailConfigure mailConf) {
		try {
			Properties props = new Properties();
			props.put("mail.smtp.host", mailConf.getSmtpHost());
			// Session properties are read as strings, so the int port is converted.
			props.put("mail.smtp.port", String.valueOf(mailConf.getSmtpPort()));
			Session session = Session.getInstance(props);

			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(mailConf.getSender()));
			// Every address is parsed before anything is sent, so one malformed recipient stops
			// the whole mail and ends in the printed exception.
			InternetAddress[] addresses = new InternetAddress[to.length];
			for (int i = 0; i < to.length; i++) {
				addresses[i] = new InternetAddress(to[i]);
			}
			message.setRecipients(Message.RecipientType.TO, addresses);
			message.setSubject(subject, "UTF-8");
			message.setText(content, "UTF-8");
			message.setSentDate(new Date());
			Transport.send(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
