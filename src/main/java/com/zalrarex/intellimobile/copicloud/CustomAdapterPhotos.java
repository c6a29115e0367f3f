/*
 * Fills adapter rows of photo tiles, with one extra tile in front. Position 0 shows the import
 * picture with every overlay hidden, and position n shows rowItem entry n-1. For a photo, getView
 * loads its PNG by id from the public Documents/Copicloud folder, writes the copy count and print
 * size, and shows or hides the selection mark. It then asks drawRectangle for a rotated copy with
 * the crop outlined, and sizes four overlay views so they cover the area outside the crop points.
 * Any exception while building a tile is logged, and the partly filled row is still returned.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Gestiona el LayoutPhotos
 * 
 *
 */
public class CustomAdapterPhotos extends BaseAdapter {
	private Context mContext;
	/**
	 * The constructor stores the caller's list itself, not a copy, so later edits to that list are
	 * seen by the next getCount and getView calls.
	 */
	List<CopiPhoto> rowItem = new ArrayList<CopiPhoto>();
	/**
	 * Screen metrics whose density turns the dp sizes below into pixels.
	 */
	DisplayMetrics metrics;

	public CustomAdapterPhotos(Context context, ArrayList<CopiPhoto> items, DisplayMetrics _metrics) {
		mContext=context;
		rowItem = items;
		metrics = _metrics;
	}

	/**
	 * One more than the number of photos, for the import tile at position 0; an empty list still
	 * yields that one tile.
	 */
	public int getCount() {
		return rowItem.size()+1;
	}

	/**
	 * Gives null for every position; only getView maps a position to a photo, through
	 * rowItem.get(position - 1).
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = new View(mContext);
		try {
			// A fresh row is inflated on every call and convertView is not reused, so nothing from
			// an earlier tile carries over. If inflation throws, the plain View created above is
			// what gets returned.
			rowView = inflater.inflate(R.layout.custom_adapter_photos, null);
			ImageView mImage = (ImageView) rowView.findViewById(R.id.fondo);
			TextView numCopias = (TextView) rowView.findViewById(R.id.num_copias);
			TextView sizeActual = (TextView) rowView.findViewById(R.id.sizeActual);
			ImageView seleccionado = (ImageView) rowView.findViewById(R.id.seleccionado);
			View superior = rowView.findViewById(R.id.superior);
			View inferior = rowView.findViewById(R.id.inferior);
			View derecha = rowView.findViewById(R.id.derecha);
			View izquierda = rowView.findViewById(R.id.izquierda);

			if(position == 0) {
				mImage.setBackgroundResource(R.drawable.big_import);
				numCopias.setVisibility(View.GONE);
				sizeActual.setVisibility(View.GONE);
				seleccionado.setVisibility(View.GONE);
				superior.setVisibility(View.GONE);
				inferior.setVisibility(View.GONE);
				derecha.setVisibility(View.GONE);
				izquierda.setVisibility(View.GONE);
			}else{
				// Shifted by one because position 0 is the import tile, so position 1 shows the
				// first photo.
				CopiPhoto PhotoTemp = rowItem.get(position-1);

				File dirFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
				// decodeFile gives null when the file is missing or can't be decoded.
				// drawRectangle then throws on the null bitmap, and the row keeps only what was
				// set before that call.
				Bitmap miImagen = BitmapFactory.decodeFile(dirFile.getAbsolutePath()+"/Copicloud/"+PhotoTemp.id+".png");
				mImage.setImageBitmap(miImagen);
				numCopias.setText(PhotoTemp.copias+"");
				if(PhotoTemp.modo15x10) {
					sizeActual.setText("15x10");
				}else{
					sizeActual.setText("20x15");
				}
				if(PhotoTemp.seleccionada) {
					seleccionado.setVisibility(View.VISIBLE);
				}else {
					seleccionado.setVisibility(View.GONE);
				}

				superior.setVisibility(View.VISIBLE);
				inferior.setVisibility(View.VISIBLE);
				derecha.setVisibility(View.VISIBLE);
				izquierda.setVisibility(View.VISIBLE);

				Bitmap flipp = drawRectangle(miImagen,PhotoTemp);
				mImage.setImageBitmap(flipp);

				// 0 and 180 keep the image's own width and height on screen; every other rotacion
				// value takes the branch that swaps the axes.
				if(PhotoTemp.rotacion == 0 || PhotoTemp.rotacion == 180) {

					int anchoProporcional;
					int altoProporcional;

					// Fits the longer side to 300 and scales the other side by the same ratio:
					// 600x400 gives 300 by 200, and 400x600 gives 200 by 300.
					if(miImagen.getWidth() < miImagen.getHeight()) {
						altoProporcional = 300;
						anchoProporcional = (miImagen.getWidth()*300)/miImagen.getHeight();
					}else {
						anchoProporcional = 300;
						altoProporcional = (miImagen.getHeight()*300)/miImagen.getWidth();
					}


					// Crop points are stored in an ancho by alto space and are mapped into the
					// fitted box. With ancho 600, alto 400 and superior at (60,40) on a 300 by 200
					// box, this gives (30,20). The int cast binds before the multiplication, and
					// an ancho or alto below 1 divides by zero, which the catch logs.
					int superiorX = ((int)PhotoTemp.superior.x*anchoProporcional)/(int)PhotoTemp.ancho; 
					int superiorY = ((int)PhotoTemp.superior.y*altoProporcional)/(int)PhotoTemp.alto;

					int inferiorX = ((int)PhotoTemp.inferior.x*anchoProporcional)/(int)PhotoTemp.ancho;
					int inferiorY = ((int)PhotoTemp.inferior.y*altoProporcional)/(int)PhotoTemp.alto;

					// Space left over inside the 300 square, split evenly on both sides: a 300 by
					// 200 box leaves 0 across and 100 down.
					int diferenciaX = 300 - anchoProporcional;
					int diferenciaY = 300 - altoProporcional;

					// Margenes izquierdo/superior y derecho/inferior, centrados en el cuadro de 300
					superiorX = superiorX + (diferenciaX / 2);
					superiorY = superiorY + (diferenciaY / 2);
					// The right and bottom margins are measured from the far edge. With inferior
					// mapped to (270,180), they come to 300-270+0 = 30 and 200-180+50 = 70, while
					// the left and top are 30 and 20+50 = 70.
					inferiorX = anchoProporcional - inferiorX + (diferenciaX / 2);
					inferiorY = altoProporcional - inferiorY + (diferenciaY / 2);

					// Multiplying by 160/640 divides by four, so the 300 box becomes 75 dp,
					// matching the 75 dp bars. After integer truncation, 30 becomes 7 and 70
					// becomes 17.
					superiorX = (160*superiorX)/640;
					inferiorX = (160*inferiorX)/640;

					superiorY = (160*superiorY)/640;
					inferiorY = (160*inferiorY)/640;

					// Sizes in dp times the screen's density: 480 dpi gives 3 and 240 dpi 1.5.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(metrics.density*superiorX),(int)(metrics.density*75));
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					izquierda.setLayoutParams(params);
					izquierda.requestLayout();

					// The top and bottom bars are 75 dp wide and take their margin as height; the
					// left and right bars take their margin as width and sit at the matching
					// parent edge.
					params = new RelativeLayout.LayoutParams((int)(metrics.density*75),(int)(metrics.density*superiorY));
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					superior.setLayoutParams(params);
					superior.requestLayout();


					params = new RelativeLayout.LayoutParams((int)(metrics.density*inferiorX),(int)(metrics.density*75));
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					derecha.setLayoutParams(params);
					derecha.requestLayout();


					params = new RelativeLayout.LayoutParams((int)(metrics.density*75),(int)(metrics.density*inferiorY));
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					inferior.setLayoutParams(params);
					inferior.requestLayout();

				}else {


					int anchoProporcional;
					int altoProporcional;



					if(miImagen.getWidth() < miImagen.getHeight()) {
						altoProporcional = 300;
						anchoProporcional = (miImagen.getWidth()*300)/miImagen.getHeight();
					}else {
						anchoProporcional = 300;
						altoProporcional = (miImagen.getHeight()*300)/miImagen.getWidth();
					}

					int superiorX = ((int)PhotoTemp.superior.x*anchoProporcional)/(int)PhotoTemp.ancho; 
					int superiorY = ((int)PhotoTemp.superior.y*altoProporcional)/(int)PhotoTemp.alto;

					int inferiorX = ((int)PhotoTemp.inferior.x*anchoProporcional)/(int)PhotoTemp.ancho;
					int inferiorY = ((int)PhotoTemp.inferior.y*altoProporcional)/(int)PhotoTemp.alto;

					// Imagen girada: los ejes de ancho y alto se intercambian
					int diferenciaX = 300 - altoProporcional;
					int diferenciaY = 300 - anchoProporcional;

					superiorX = superiorX + (diferenciaX / 2);
					superiorY = superiorY + (diferenciaY / 2);
					// With the axes swapped, a 600x400 photo at 90 still fits to 300 by 200, but
					// the 200 now runs across. So 100 of horizontal space is split 50 per side,
					// and nothing is added vertically.
					inferiorX = altoProporcional - inferiorX + (diferenciaX / 2);
					inferiorY = anchoProporcional - inferiorY + (diferenciaY / 2);

					superiorX = (160*superiorX)/640;
					inferiorX = (160*inferiorX)/640;

					superiorY = (160*superiorY)/640;
					inferiorY = (160*inferiorY)/640;

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(metrics.density*superiorX),(int)(metrics.density*75));
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					izquierda.setLayoutParams(params);
					izquierda.requestLayout();

					params = new RelativeLayout.LayoutParams((int)(metrics.density*75),(int)(metrics.density*superiorY));
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					superior.setLayoutParams(params);
					superior.requestLayout();

					params = new RelativeLayout.LayoutParams((int)(metrics.density*inferiorX),(int)(metrics.density*75));
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					derecha.setLayoutParams(params);
					derecha.requestLayout();

					params = new RelativeLayout.LayoutParams((int)(metrics.density*75),(int)(metrics.density*inferiorY));
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					inferior.setLayoutParams(params);
					inferior.requestLayout();
				}
			}
		}catch(Exception e) {
			// Reached for a missing file, a zero divisor or any other failure inside the try.
			Log.d("Copicloud","No se ha podido cargar el preview");
		}
		return rowView;
	}
	/**
	 * Draws on a copy made by bitmapt.copy, so the decoded bitmap passed in is left unchanged.
	 */
	private Bitmap drawRectangle(Bitmap bitmapt,CopiPhoto phototemp){

		Matrix mp=new Matrix();
		mp.postRotate(phototemp.rotacion);
		Bitmap bmp= bitmapt.copy(Bitmap.Config.ARGB_8888, true);
		// Rotates by rotacion degrees with filtering; for 90 or 270 the result's width and height
		// are the source's swapped.
		Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0,bmp.getWidth(), bmp.getHeight(), mp, true);
		Canvas canvas = new Canvas(rotated);

		// Scales the points from ancho by alto into the unrotated bitmap's pixels: superior.x 60
		// with ancho 600 on a 1200-pixel-wide bitmap gives 120. They are then drawn on the rotated
		// canvas.
		int puntoSuperiorX = (int)phototemp.superior.x*bitmapt.getWidth()/(int)phototemp.ancho;
		int puntoSuperiorY = (int)phototemp.superior.y*bitmapt.getHeight()/(int)phototemp.alto;

		int puntoInferiorX = (int)phototemp.inferior.x*bitmapt.getWidth()/(int)phototemp.ancho;
		int puntoInferiorY = (int)phototemp.inferior.y*bitmapt.getHeight()/(int)phototemp.alto;

		Paint paint = new Paint();
		paint.setColor(Color.argb(255, 240, 141, 28));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);

		// Outline only, 3 pixels wide, in the fixed opaque colour set above, from the superior
		// corner to the inferior corner.
		canvas.drawRect(puntoSuperiorX, puntoSuperiorY, puntoInferiorX, puntoInferiorY, paint);
		return rotated;

	}

	/**
	 * Returns a bitmap rotated by angle degrees with filtering, and does not draw on source.
	 */
	public static Bitmap RotateBitmap(Bitmap source, float angle){
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}


}
