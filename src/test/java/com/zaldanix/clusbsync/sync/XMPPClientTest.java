package com.zaldanix.clusbsync.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.helpers.Encrypt;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Cloud push over XMPP: XMPPClient (Smack 3.2.1) connects to port 5222 of the cloud
 * host, the host of the pref cloudSyncUrl, here 127.0.0.1. The test's server speaks a minimal
 * XMPP stream: a stream header with no SASL mechanisms, so Smack logs on with jabber:iq:auth
 * (the cloud login, '@' as '#', and the MD5 of the cloud password), then an empty roster.
 */
@RunWith(RobolectricTestRunner.class)
@ProgramTest.StartsItself
public class XMPPClientTest extends ProgramTest
{
	/** The push client started by the program logs on to the cloud host's XMPP server. */
	@Test
	public void connectsAndLogsOn() throws Exception
	{
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		ServerSocket server = new ServerSocket(5222, 5, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> serve(server, requests));
		thread.start();
		ServiceController<XMPPClient> controller = startClient();
		try
		{
			XMPPClient client = controller.get();
			long lEnd = System.currentTimeMillis() + 30000;
			while (!client.isConnected() && App.getPrefLong("xmppLastLogonFail") == 0 && System.currentTimeMillis() < lEnd)
				Thread.sleep(20);
			assertTrue(requests.toString(), client.isConnected());
			String sAuth = null;
			for (String s : requests)
				if (s.contains("type=\"set\"") && s.contains("jabber:iq:auth"))
					sAuth = s;
			assertTrue(requests.toString(), sAuth != null);
			assertTrue(sAuth, sAuth.contains("<username>ann#example.com</username>"));
			assertTrue(sAuth, sAuth.contains("<password>" + Utility.md5("secret") + "</password>"));
			assertEquals(0, App.getPrefLong("xmppLastLogonFail"));
		}
		finally
		{
			controller.destroy();
			server.close();
			thread.join(5000);
		}
	}

	/** With no server on the cloud host the logon fails cleanly and waits before trying again. */
	@Test
	public void refusedWhenNoServer() throws Exception
	{
		ServiceController<XMPPClient> controller = startClient();
		long lEnd = System.currentTimeMillis() + 30000;
		while (App.getPrefLong("xmppLastLogonFail") == 0 && System.currentTimeMillis() < lEnd)
			Thread.sleep(20);
		assertTrue(App.getPrefLong("xmppLastLogonFail") > 0);
		assertFalse(controller.get().isConnected());
		controller.destroy();
	}

	/** The program's start of the push client: cloud sync with push on, then DejaLink.startXMPPClient. */
	private static ServiceController<XMPPClient> startClient()
	{
		Application context = RuntimeEnvironment.getApplication();
		App.openDatabase(context, true);
		App.initialize(context);
		App.setPrefLong("firstSyncSetup", 1);
		App.setPrefLong("syncType", 8);
		App.setPrefStr("cloudSyncUrl", "https://127.0.0.1");
		App.setPrefStr("cloudUsername", Encrypt.encrypt("ann@example.com"));
		App.setPrefStr("cloudPassword", Encrypt.encrypt("secret"));
		App.setPrefLong("xmppLastLogonFail", 0);
		DejaLink.startXMPPClient(context);
		Intent service = null;
		for (Intent i; (i = shadowOf(context).getNextStartedService()) != null; )
			if (XMPPClient.class.getName().equals(i.getComponent().getClassName()))
				service = i;
		assertTrue(service != null);
		ServiceController<XMPPClient> controller = Robolectric.buildService(XMPPClient.class, service).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	// ---- the XMPP server ----

	private static final Pattern IQ = Pattern.compile("<iq\\b[^>]*?(/>|>.*?</iq>)", Pattern.DOTALL);
	private static final Pattern ID = Pattern.compile("\\bid=[\"']([^\"']*)[\"']");

	/** One client: the stream, then each iq answered as a server without SASL answers it. */
	private static void serve(ServerSocket server, List<String> requests)
	{
		try (Socket s = server.accept())
		{
			s.setSoTimeout(20000);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			StringBuilder sb = new StringBuilder();
			byte[] buffer = new byte[4096];
			boolean bStream = false;
			for (int n; (n = in.read(buffer)) > 0; )
			{
				sb.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
				if (!bStream && sb.indexOf("<stream:stream") >= 0 && sb.indexOf(">", sb.indexOf("<stream:stream")) >= 0)
				{
					bStream = true;
					send(out, "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
						+ " id='t1' from='localhost' version='1.0'><stream:features><auth xmlns='http://jabber.org/features/iq-auth'/></stream:features>");
				}
				Matcher m;
				while ((m = IQ.matcher(sb)).find())
				{
					String sIq = m.group();
					sb.delete(0, m.end());
					requests.add(sIq);
					Matcher id = ID.matcher(sIq);
					String sId = id.find() ? id.group(1) : "";
					if (sIq.contains("jabber:iq:auth") && sIq.contains("type=\"get\""))
						send(out, "<iq type='result' id='" + sId + "'><query xmlns='jabber:iq:auth'><username/><password/><resource/></query></iq>");
					else if (sIq.contains("jabber:iq:roster"))
						send(out, "<iq type='result' id='" + sId + "'><query xmlns='jabber:iq:roster'/></iq>");
					else
						send(out, "<iq type='result' id='" + sId + "'/>");
				}
			}
		}
		catch (Exception e)
		{
			// the client hung up or the test closed the server
		}
	}

	private static void send(OutputStream out, String s) throws Exception
	{
		out.write(s.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
