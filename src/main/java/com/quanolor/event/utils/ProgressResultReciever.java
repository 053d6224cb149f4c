package com.quanolor.event.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.ServiceCommand;

/**
 * A result receiver that also takes progress notes from the commands it is given to. Final
 * results go to onResult, progress codes to onProgressChanged.
 *
 * Commands reach the service inside an Intent and may be parcelled on the way. A plain
 * ResultReceiver comes out of a parcel as a bare ResultReceiver, and the commands send progress
 * only to a ProgressResultReciever. So this class has its own CREATOR (subclasses inherit it): the
 * copy made from a parcel is again a ProgressResultReciever, which forwards everything it is sent
 * to the original receiver, and progress survives the trip.
 */
public class ProgressResultReciever extends ResultReceiver {

	private static final String EXTRA_PROGRESS = "progress";

	/**
	 * The original receiver, for a copy read from a parcel; null on the original.
	 */
	private final ResultReceiver remote;

	public ProgressResultReciever(Handler handler) {
		super(handler);
		this.remote = null;
	}

	private ProgressResultReciever(ResultReceiver remote) {
		super(null);
		this.remote = remote;
	}

	public void sendProgress(int progressCode) {
		Bundle data = new Bundle();
		data.putInt(EXTRA_PROGRESS, progressCode);
		send(ServiceCommand.RESULT_PROGRESS, data);
	}

	@Override
	public void send(int resultCode, Bundle resultData) {
		if (remote != null) {
			remote.send(resultCode, resultData);
		} else {
			super.send(resultCode, resultData);
		}
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (resultCode == ServiceCommand.RESULT_PROGRESS && resultData != null) {
			onProgressChanged(resultData.getInt(EXTRA_PROGRESS));
		} else {
			onResult(resultCode, resultData);
		}
	}

	protected void onResult(int resultCode, Bundle resultData) {
	}

	protected void onProgressChanged(int progressCode) {
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		if (remote != null) {
			remote.writeToParcel(out, flags);
		} else {
			super.writeToParcel(out, flags);
		}
	}

	public static final Parcelable.Creator<ProgressResultReciever> CREATOR = new Parcelable.Creator<ProgressResultReciever>() {
		@Override
		public ProgressResultReciever createFromParcel(Parcel in) {
			return new ProgressResultReciever(ResultReceiver.CREATOR.createFromParcel(in));
		}

		@Override
		public ProgressResultReciever[] newArray(int size) {
			return new ProgressResultReciever[size];
		}
	};
}
