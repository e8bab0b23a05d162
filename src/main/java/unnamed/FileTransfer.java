/*
 * Tracks one file transfer and mirrors its state into a ProgressPanel log. Each constructor starts
 * the log with the file name and a "starting" line. setStatus replaces the last log line with the
 * text for a status code, and setProgress updates the percentage and switches to status 3 when the
 * byte count equals fileSize. Both wrap their panel changes in AppState.canvas beginUpdate and
 * endUpdate.
 */
package unnamed;

import java.io.OutputStream;

public final class FileTransfer {

	public boolean outgoing;

	public boolean fromFile;

	private byte status;

	public String fileName;

	public int fileSize;

	private int transferred;

	public ProgressPanel progressLog;

	public String fileUrl;

	public byte[] data;

	public String contentType;

	public String label;

	/**
	 * The constructors differ in their flags: this one is incoming with fromFile set, the
	 * byte-array one is incoming without it, and the stream one is outgoing.
	 */
	public FileTransfer(String fileName, int fileSize, String fileUrl,
			String contentType) {
		this.fileName = fileName;
		this.fileSize = fileSize;
		transferred = 0;
		progressLog = new ProgressPanel();
		progressLog.appendLine(this.fileName);
		progressLog.appendLine(Messages.getMessageText("FileTransferStarting"));
		this.fileUrl = fileUrl;
		label = null;
		outgoing = false;
		fromFile = true;
	}

	public FileTransfer(String fileName, byte[] data, String contentType) {
		this.fileName = fileName;
		fileSize = data.length;
		transferred = 0;
		progressLog = new ProgressPanel();
		progressLog.appendLine(this.fileName);
		progressLog.appendLine(Messages.getMessageText("FileTransferStarting"));
		this.data = data;
		label = null;
		outgoing = false;
		fromFile = false;
	}

	/**
	 * fromFile keeps its default of false here.
	 */
	public FileTransfer(String fileName, int fileSize, OutputStream stream,
			String label) {
		this.fileName = fileName;
		this.fileSize = fileSize;
		transferred = 0;
		progressLog = new ProgressPanel();
		progressLog.appendLine(this.fileName);
		progressLog.appendLine(Messages.getMessageText("FileTransferStarting"));
		this.label = label;
		outgoing = true;
	}

	/**
	 * Example: 512 of 2048 bytes gives 25 percent. A fileSize of 0, or a count at or past
	 * fileSize, shows 100, but only an exact match with fileSize sets status 3.
	 */
	public final void setProgress(int transferred) {
		this.transferred = transferred;
		AppState.canvas.beginUpdate();
		if (fileSize > 0 && this.transferred < fileSize) {
			progressLog.setPercent((this.transferred * 100) / fileSize);
		} else {
			progressLog.setPercent(100);
		}
		if (this.transferred == fileSize) {
			setStatus((byte) 3);
		}
		AppState.canvas.endUpdate();
	}

	/**
	 * Removing the last line before appending keeps a single status line under the file name.
	 * Codes are 0 starting (percent and count reset), 1 receiving, 2 sending, 3 finished, 4
	 * canceled, 5 failed and 6 denied; any other code only removes the line.
	 */
	public final void setStatus(byte status) {
		this.status = status;
		AppState.canvas.beginUpdate();
		progressLog.removeLastLine();
		if (status == 0) {
			progressLog.appendLine(Messages
					.getMessageText("FileTransferStarting"));
			progressLog.hideHint();
			progressLog.setPercent(0);
			transferred = 0;
		} else if (status == 1) {
			progressLog.appendLine(Messages.getMessageText("FileTransferReceiving"));
			progressLog.showHint();
		} else if (status == 2) {
			progressLog.appendLine(Messages.getMessageText("FileTransferSending"));
			progressLog.showHint();
		} else if (status == 3) {
			progressLog.appendLine(Messages
					.getMessageText("FileTransferFinished"));
		} else if (status == 4) {
			progressLog.appendLine(Messages
					.getMessageText("FileTransferCanceled"));
			progressLog.hideHint();
			transferred = 0;
		} else if (status == 5) {
			progressLog
					.appendLine(Messages.getMessageText("FileTransferFailed"));
			progressLog.hideHint();
			transferred = 0;
		} else if (status == 6) {
			progressLog.appendLine(Messages.getMessageText("FileTransferDenied"));
			progressLog.hideHint();
			transferred = 0;
		}
		AppState.canvas.endUpdate();
	}

	public final byte getStatus() {
		return status;
	}
}
