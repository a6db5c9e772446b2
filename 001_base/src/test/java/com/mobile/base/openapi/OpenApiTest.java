/*
 * Tests the command pattern: a CommandFactory maps a request's action to a BaseCommand bound to
 * that request, and execute runs the command only when it has a request and checkParams passes.
 * Request is a minimal IBaseRequest holding an action and a Bundle. ShareCommand records the url
 * it received, so a test can see whether exec ran.
 */
package com.mobile.base.openapi;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenApiTest {

	static class Request implements IBaseRequest {
		final String action;
		final Bundle params = new Bundle();

		Request(String action) {
			this.action = action;
		}

		@Override
		public String getAction() {
			return action;
		}

		@Override
		public Bundle getParams() {
			return params;
		}
	}

	/** Shares a page: needs a "url" parameter. */
	static class ShareCommand extends BaseCommand {
		String shared;

		@Override
		public boolean checkParams() {
			// Only the key's presence is checked, not its value.
			return baseRequest.getParams().containsKey("url");
		}

		@Override
		public void exec(Context context) {
			shared = baseRequest.getParams().getString("url");
		}
	}

	static class Factory extends CommandFactory {
		@Override
		public BaseCommand getCommand(IBaseRequest iBaseRequest) {
			// Any action other than "share" gives null, so callers must check the result before
			// executing it.
			BaseCommand command = "share".equals(iBaseRequest.getAction()) ? new ShareCommand() : null;
			if (command != null) {
				// exec and checkParams read their params through baseRequest, so the command has
				// to be bound before execute.
				command.setBaseRequest(iBaseRequest);
			}
			return command;
		}
	}

	@Test
	public void factoryPicksTheCommandForTheActionAndExecuteRunsIt() {
		Request request = new Request("share");
		request.params.putString("url", "http://example.com/a");
		ShareCommand command = (ShareCommand) new Factory().getCommand(request);
		command.execute(RuntimeEnvironment.getApplication());
		assertEquals("http://example.com/a", command.shared);
	}

	@Test
	public void executeRunsNothingWithoutARequestOrWithBadParams() {
		ShareCommand noRequest = new ShareCommand();
		// This command was never bound, so execute must return without calling checkParams, which
		// would otherwise dereference a null baseRequest.
		noRequest.execute(RuntimeEnvironment.getApplication());
		assertEquals(null, noRequest.shared);

		ShareCommand badParams = (ShareCommand) new Factory().getCommand(new Request("share"));
		// The request has no "url" key, so checkParams fails and exec must not run.
		badParams.execute(RuntimeEnvironment.getApplication());
		assertEquals(null, badParams.shared);
	}
}
