/*
 * Shows a system message as a centered, application-modal Swing dialog, built 300 ms after the
 * call through RxHandler. Closing the window, or double-clicking it, runs the optional onClose
 * callback.
 */
package com.fm.desktop.common.wrappers;

import com.fm.desktop.common.helpers.MessageHelper;
import com.fm.lib.app.Provider;
import com.fm.lib.utils.handler.RxHandler;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.platform.interfaces.SystemMessages;

import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

public class PlatformSystemMessages implements SystemMessages
{
	
	private static final String TAG = PlatformSystemMessages.class.getSimpleName();
	
    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

	@Override
	public void showSystemMessage(String message, String title, MessageType messageType, Runnable onClose)
	{
		new RxHandler().postDelayed(() -> {
			JDialog jd = MessageHelper.createSystemMessageDialog(message, title, messageType, false, null);
			jd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			jd.addWindowListener(new WindowAdapter() {

				@Override
				public void windowClosing(WindowEvent e) {
					super.windowClosing(e);
					if (onClose != null)
						onClose.run();
				}
			});	
			jd.addMouseListener(new MouseAdapter() {
			@Override
				public void mouseClicked(MouseEvent e) {
					// A double click hides the dialog and fires WINDOW_CLOSING, so onClose runs as
					// it would for a normal close. Consuming the event keeps it from being handled
					// twice.
					if ( e.getClickCount() == 2 && !e.isConsumed() ) {
						jd.setVisible(false);
						jd.dispatchEvent(new WindowEvent(jd, WindowEvent.WINDOW_CLOSING));
						e.consume();
					}
					super.mouseClicked(e);
				}
			});
			jd.pack();
			jd.setResizable(false);
			jd.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// Centers the dialog. Example: on a 1920-wide screen, a 400-wide dialog gets x = (1920
			// − 400) / 2 = 760.
			jd.setLocation((Toolkit.getDefaultToolkit().getScreenSize().width - jd.getWidth()) / 2,
					(Toolkit.getDefaultToolkit().getScreenSize().height - jd.getHeight()) / 2);
			// Because the dialog is modal, setVisible(true) blocks inside the posted task until
			// the dialog is closed.
			jd.setVisible(true);
		}, 300);
	}
}
