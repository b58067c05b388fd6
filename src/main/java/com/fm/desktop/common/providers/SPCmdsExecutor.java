/*
 * Turns batches of inter-process commands into Runnables and queues them on a SimpleQueueProvider
 * whose worker is started when the executor is constructed. addEventInBackThread, called off the
 * visual thread, builds one Runnable per non-null command while holding the queue's monitor, then
 * adds it to the queue. Each Runnable, when the queue runs it, dispatches on the command type.
 * Window-state and tray actions go through the IMain's design provider, playback actions go
 * through Provider's presenter or player, and any other type does nothing. Failures while queuing
 * or running are logged and never rethrown.
 */
package com.fm.desktop.common.providers;

import com.fm.core.InterProcessCmdFtResults;
import com.fm.core.SetTrackPositionForServerCmdParam;
import com.fm.core.enums.InterProcessCommandType;
import com.fm.core.enums.StringKeyFm;
import com.fm.core.enums.VisualUpdaterEventType;
import com.fm.desktop.common.core.enums.NoNetClientsWindowState;
import com.fm.desktop.common.core.interfaces.IMain;
import com.fm.desktop.common.core.interfaces.INoNetClientsDesignProvider;
import com.fm.desktop.common.helpers.TrayHelper;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.asynctask.SimpleQueueProvider;

import java.util.List;
import java.util.Objects;

public class SPCmdsExecutor {
	private static final String TAG = SPCmdsExecutor.class.getName();

	/**
	 * Assigned once, in init from the constructor, and also used as the lock that serialises
	 * batches in addEventInBackThread.
	 */
	private volatile SimpleQueueProvider simpleQueueProvider;

	public SPCmdsExecutor() {
		init();
	}

	private void init() {
		simpleQueueProvider = new SimpleQueueProvider() {
			@Override
			public IAppLogger getAppLogger() {
				return SPCmdsExecutor.getAppLogger();
			}
		};

		// Started right away, so events added after construction can be processed without a
		// separate start call.
		simpleQueueProvider.startThread();
	}

	protected IMain getIMain() {
		return DesktopProvider.getMainWrapper();
	}

	protected TrayHelper getTrayHelper() {
		return TrayHelper.getInstance();
	}

	protected Runnable createRunnableByCmd(final InterProcessCmdFtResults oneCmd) throws Throwable {
		Objects.requireNonNull(oneCmd);
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					ThreadType.checkNoVisualThread();
					INoNetClientsDesignProvider noNetClientsDesignProvider = null;
					// Fetched before the type check, so if DesktopProvider was never initialised,
					// the NullPointerException here (caught below) also drops the playback
					// commands that never use this provider.
					noNetClientsDesignProvider = getIMain().getINoNetClientsDesignProvider();
					if (oneCmd.getCommandType() == InterProcessCommandType.OPEN_MANAGE_EXPANDED_PANE) {
						noNetClientsDesignProvider.setNoNetClientsWindowState(
								NoNetClientsWindowState.VIDEO_WINDOWS_HIDDEN,
								VisualUpdaterEventType.SPCmdsExecutor_createRunnableByCmd_1);
					}
					else if (oneCmd.getCommandType() == InterProcessCommandType.OPEN_LIMITED_FUNC_STAGE) {
						// These steps run in this order: video windows are hidden first, then the
						// limited-function stage is created and shown, and only then is the main
						// stage hidden.
						noNetClientsDesignProvider.setNoNetClientsWindowState(
								NoNetClientsWindowState.VIDEO_WINDOWS_HIDDEN,
								VisualUpdaterEventType.SPCmdsExecutor_createRunnableByCmd_2);
						noNetClientsDesignProvider.createAndShowLimitedFuncStage();
						noNetClientsDesignProvider.hideStageInBackThread();
					}
					else if (oneCmd.getCommandType() == InterProcessCommandType.COLLAPSE_TO_TRAY) {
						noNetClientsDesignProvider.setNoNetClientsWindowState(
								NoNetClientsWindowState.VIDEO_WINDOWS_HIDDEN,
								VisualUpdaterEventType.SPCmdsExecutor_createRunnableByCmd_3);
						noNetClientsDesignProvider.hideStageInBackThread();
						// The tray text comes from AppManager.getString with a StringKeyFm key,
						// not from a StringsDesktop field.
						getTrayHelper().showMessageAsSafe(AppManager.getInstance().
								getString(StringKeyFm.minimize_to_tray_message));
					}
					else if (oneCmd.getCommandType() == InterProcessCommandType.PREV_TRACK_FOR_SERVER) {
						Provider.getAppWrapper().getMainPresenter().onPrevTrackClick();
					}
					else if (oneCmd.getCommandType() == InterProcessCommandType.PLAY_OR_PAUSE_FOR_SERVER) {
						Provider.getAppWrapper().getMainPresenter().onPlayPauseClick();
					}
					else if (oneCmd.getCommandType() == InterProcessCommandType.NEXT_TRACK_FOR_SERVER) {
						Provider.getAppWrapper().getMainPresenter().onNextTrackClick();
					}
					else if (oneCmd.getCommandType() == InterProcessCommandType.SET_TRACK_POSITION_FOR_SERVER) {
						// A parameter object of any other type throws ClassCastException, which
						// the catch below logs, so the seek is skipped.
						SetTrackPositionForServerCmdParam param = (SetTrackPositionForServerCmdParam) oneCmd.getCmdParams();
						Provider.getAppWrapper().getPlayer().seekAsync(param.getPositionMs(), false);
					}
				}
				catch (Throwable ex) {
					getAppLogger().logError(TAG, "", ex);
				}
			}
		};
		return runnable;
	}

	public void addEventInBackThread(List<InterProcessCmdFtResults> receivedCmds) throws Throwable {//Не должно быть потоково небезопасным, если поменяется код!
		ThreadType.checkNoVisualThread();

		try {
			if (!CollectionUtilsFm.isEmpty(receivedCmds)) {
				int eventsCount = 0;
				// Holding the lock for the whole loop stops two concurrent calls of this method
				// from interleaving their batches in the queue.
				synchronized (simpleQueueProvider) {
					for (InterProcessCmdFtResults oneCmd: receivedCmds) {
						if (oneCmd != null) {
							Runnable runnable = createRunnableByCmd(oneCmd);
							eventsCount = simpleQueueProvider.addEvent(runnable);
						}
					}
				}
			}
		}
		catch (Throwable ex) {
			// Because the loop sits inside this try, an exception while queuing one command
			// abandons the rest of the batch, while commands already added stay queued.
			getAppLogger().logError(TAG, "", ex);
		}
	}

	protected static IAppLogger getAppLogger() {
		return Provider.getAppLogger();
	}
}
