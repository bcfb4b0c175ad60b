// Stands in for the live view of the vendor doorbell SDK (a device): its picture is a frame naming the camera; snap writes it as a PNG, a recording writes its frames as JPEGs (motion JPEG), trrigerAudio toggles talk.
package com.selbenix.doorbell.act;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DoorView extends View {

	public String sipName;
	public CameraClientInfo info;
	public boolean playing, talking;
	private OutputStream rec;
	private Paint paint = new Paint();

	public DoorView(Context context, String sipName) {
		super(context);
		this.sipName = sipName;
	}

	public void ready(CameraClientInfo info) {
		this.info = info;
	}

	/** Plays once ready and with a SIP account to log in with. */
	public void play() {
		playing = info != null && sipName != null && sipName.length() > 0;
		invalidate();
	}

	public void stopPlay() {
		playing = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		if (playing) {
			paint.setColor(Color.WHITE);
			paint.setTextSize(24);
			canvas.drawText(info.name + " " + info.cameraNo, 10, 40, paint);
		}
	}

	private Bitmap frame() {
		Bitmap bmp = Bitmap.createBitmap(getWidth() > 0 ? getWidth() : 320,
				getHeight() > 0 ? getHeight() : 240, Bitmap.Config.ARGB_8888);
		draw(new Canvas(bmp));
		return bmp;
	}

	public boolean snap(String file) {
		if (!playing) {
			return false;
		}
		try {
			OutputStream out = new FileOutputStream(file);
			boolean ok = frame().compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return ok;
		} catch (IOException e) {
			return false;
		}
	}

	/** Opens the recording at path and writes the first frame; stopRecVideo writes the last and closes it. */
	public boolean startRecVideo(String path) {
		if (!playing || rec != null) {
			return false;
		}
		try {
			rec = new FileOutputStream(path);
		} catch (IOException e) {
			return false;
		}
		return frame().compress(Bitmap.CompressFormat.JPEG, 80, rec);
	}

	public void stopRecVideo() {
		if (rec == null) {
			return;
		}
		frame().compress(Bitmap.CompressFormat.JPEG, 80, rec);
		try {
			rec.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		rec = null;
	}

	public void trrigerAudio() {
		talking = !talking;
	}

	public void logOut() {
		stopRecVideo();
		stopPlay();
		talking = false;
		info = null;
	}
}
