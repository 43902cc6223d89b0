/*
 * Checks that saved servers, their connection counts, the remote use counts and the sent-command
 * total all come back unchanged after MainActivity is destroyed and the application is made to
 * load everything again, as a new process would.
 */
package com.selsator.remotecontrolcollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

	@Test
	public void serversAndStatisticsSurviveRestart() throws Exception {
		GlobalClass global = (GlobalClass) RuntimeEnvironment.getApplication();
		PcListener pc = new PcListener();
		try {
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			global.addServer("Desk", "127.0.0.1");
			global.addServer("Old", "127.0.0.1");
			int id = global.servers.get(0).id;
			// Ids are positive and grow in the order servers are added, so the first server's id
			// can be matched after the reload.
			assertTrue(id > 0 && global.servers.get(1).id > id);

			// a connect is written to the database at once
			global.connectServer(0);
			// A new SqlHelper reads the database itself, so the 1 shows the count was stored and
			// not only held in memory.
			assertEquals(1, new SqlHelper(global).getServers().get(0).connections);
			global.showRemote(Remote.REMOTE_KEYBOARD, main.get());

			main.pause().stop().destroy();
			// the database was closed by saveSettings, the Application lives on
			global.deleteServer(1);
			int sent = global.network.commands_sent;
			assertTrue(sent > 0);

			// a new process
			global.isInitialized = false;
			Robolectric.buildActivity(MainActivity.class).setup();
			assertEquals(1, global.servers.size());
			Server s = global.servers.get(0);
			assertEquals(id, s.id);
			assertEquals("Desk", s.name);
			assertEquals(1, s.connections);
			assertTrue(s.lastConnection.getTime() > 0);
			assertEquals(1, global.getRemoteByName(Remote.REMOTE_KEYBOARD).count);
			assertEquals(sent, global.network.commands_sent);
		} finally {
			pc.close();
		}
	}
}
