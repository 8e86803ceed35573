package com.zaldanix.clusbsync.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.Encrypt;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Wireless relay sync (issue 11) against a small relay on 127.0.0.1, pointed at through the pref
 * wireless_serverUrl (ClxPPPHostService.SETTING_URL): POSTs of LOGIN/PASSWORD/COMPANY_CODE to
 * Status.aspx, answered as the code reads it (result, last file time, server time, polling
 * increment, tab separated).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowActivityDialogs.class)
public class WirelessSyncTest
{
	/** Job: a refused logon (subscription expired) shows the code's message and syncs nothing. */
	@Test
	public void refusedLogonShowsMessage() throws Exception
	{
		SyncTestLog.enable();
		Application context = RuntimeEnvironment.getApplication();
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		relay.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] out = "7\t12/15/2026 10:00:00 AM\t12/15/2026 10:00:00 AM\t15".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
		});
		relay.start();
		try
		{
			App.initialize(context);
			App.setPrefLong("firstSyncSetup", 1);
			App.setPrefLong("syncType", 2);
			App.setPrefLong("syncAndroidContactsToPC", 0);
			App.setPrefStr("wirelessUsername", Encrypt.encrypt("ann"));
			App.setPrefStr("wirelessPassword", Encrypt.encrypt("secret"));
			App.setPrefStr("wireless_serverUrl", "http://127.0.0.1:" + relay.getAddress().getPort() + "/");

			DejaLink dejaLink = Robolectric.buildActivity(DejaLink.class, new Intent(context, DejaLink.class)).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			dejaLink.onClickSync();
			Intent service = null;
			long lEnd = System.currentTimeMillis() + 20000;
			while (service == null && System.currentTimeMillis() < lEnd)
			{
				shadowOf(Looper.getMainLooper()).idle();
				Intent i = shadowOf(context).getNextStartedService();
				if (i != null && WirelessSyncService.class.getName().equals(i.getComponent().getClassName()))
					service = i;
			}
			Robolectric.buildService(WirelessSyncService.class, service).create().startCommand(0, 1);

			String sExpected = context.getString(R.string.sync_result_invalidcreditcard);
			String sShown = "";
			lEnd = System.currentTimeMillis() + 20000;
			while (!sShown.equals(sExpected) && System.currentTimeMillis() < lEnd)
			{
				shadowOf(Looper.getMainLooper()).idle();
				Dialog d = ShadowDialog.getLatestDialog();
				TextView t = d == null ? null : (TextView)d.findViewById(R.id.TextViewStatus);
				sShown = t == null ? "" : t.getText().toString();
				Thread.sleep(20);
			}
			assertEquals(sExpected, sShown);
			// Logged on to the relay with the stored login, and went no further
			assertTrue(requests.toString(), requests.get(0).startsWith("/Status.aspx LOGIN=ann&PASSWORD=secret"));
			for (String s : requests)
				assertTrue(s, s.startsWith("/Status.aspx "));
		}
		finally
		{
			relay.stop(0);
		}
	}
}
