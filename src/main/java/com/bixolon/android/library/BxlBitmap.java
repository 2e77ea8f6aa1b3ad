/*
 * Turns an Android bitmap into monochrome dot data for a receipt printer. bitmap2printerData
 * scales the image to the printer width, expands its RGB565 pixels into an RGBA byte array with
 * byteBuffer2Bytes, then has makeDiffusionImageData rewrite that same array in place to pure black
 * or white grey values. makeMonoGsvData finally packs it into one bit per dot. makeMonoImageData
 * is a separate packer that emits ESC * 24-dot bands from the same RGBA layout, four bytes per
 * pixel in row order.
 */
package com.bixolon.android.library;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;

public class BxlBitmap {
	
	private final static String TAG = "BXLBITMAP";
	/**
	 * Used only as the dividend in makeDiffusionImageData's brightness boost.
	 */
	private static final int R300_DOT_LENGTH = 576;
	
	private static int r(int sword){
		// Keeps the 5 red bits in the top of a byte and adds a small offset; 0xFFFF gives 0xF8 + 4
		// = 252, and g and b give 254 and 252.
		return ((sword & 0xf800)>>8) + 0x04 ;
	}
	
	private static int g(int sword){
		return ((sword & 0x07e0)>>3)+ 0x02;
	}
	
	private static int b(int sword){
		return ((sword & 0x001f)<<3) + 0x04;
	}
	
	private static int word(byte h, byte l){
		return (h & 0xff) << 8 | ( l &0xff);
	}
	
	public static int getBitmapHeight(Bitmap bitmap, int maxWidth){
		int bmpWidth = bitmap.getWidth();
		int bmpHeight = bitmap.getHeight();
		double resizeRatio = maxWidth / (double)bmpWidth;
		// Keeps the aspect ratio and truncates; a 1000x500 bitmap at maxWidth 576 gives 288.
		return (int) (bmpHeight * resizeRatio);
	}
	
	public static byte[] bitmap2printerData(Bitmap src, int printerWidth, int printerDensity){
		// offsets of 10000 and 1000 in the density carry mode flags
		int printerMode = 0;
		// A density of 11050 sets mode 3 and leaves 50, which then serves as the tone for both
		// levelling and thresholding.
		if(printerDensity>=10000){
			printerMode = printerMode | 2;
			printerDensity=printerDensity - 10000;
		}
		if(printerDensity>=1000){
			printerMode = printerMode | 1;
			printerDensity=printerDensity - 1000;
		}
		int nOriginHeight = getBitmapHeight(src, printerWidth);
		Bitmap bitmap = Bitmap.createScaledBitmap(src, printerWidth, nOriginHeight, true).copy(Bitmap.Config.RGB_565, false);
		
		// RGB_565 stores two bytes per pixel, so this is exactly the copied pixel size.
		int dat_length = printerWidth * nOriginHeight * 2;
		ByteBuffer buffer = ByteBuffer.allocate(dat_length);
		bitmap.copyPixelsToBuffer(buffer);
		Log.i(TAG, "scaledImage " + bitmap.getConfig());
		bitmap.recycle();
		
		// copyPixelsToBuffer advances the position; rewinding makes remaining() the full pixel
		// byte count.
		buffer.position(0);
		byte[] dat8888_data = byteBuffer2Bytes(buffer, buffer.remaining(), printerWidth, nOriginHeight);
		buffer.clear();
		Log.i(TAG, "prnDataSize " + dat8888_data.length + "[" + dat8888_data.length + "]");
		Log.i(TAG, "mode: " + printerMode);
		Log.i(TAG, "error diffusion");
		makeDiffusionImageData(dat8888_data, printerWidth, nOriginHeight, printerDensity);
		// Without a header the result is bare packed rows, ((width + 7) / 8) * height bytes, so
		// the caller must add any raster command.
		return makeMonoGsvData(dat8888_data, printerWidth, nOriginHeight, printerDensity, false);
		
	}
	
	// converts RGB565 pixels to RGBA bytes
	public static byte[] byteBuffer2Bytes(ByteBuffer bf, int length, int width, int height){
			
		byte[] pixels = new byte[width * height * 4];
		
		int ar, ag, ab;
		
		int sword;
		int bi = 0;
		
		
		for(int i=0 ; i<length; i+=2){
			// The high byte is read from i + 1, so each RGB565 word is taken low byte first.
			sword = word(bf.get(i+1), bf.get(i));
			ar = r(sword);
			ag = g(sword);
			ab = b(sword);
			
			pixels[bi++] = (byte)ar;
			pixels[bi++] = (byte)ag;
			pixels[bi++] = (byte)ab;
			
			pixels[bi++] = (byte)255;
		}
		return pixels;
		
	}
	
	/**
	 * Level 50 leaves the value unchanged and each step shifts it by 2.55; val 100 at level 60
	 * gives 125.5, rounded to 126, and results are clamped to 0..255.
	 */
	public static int leveledColor(int val, int level){
		double leveled;
		if(level>50){
			leveled = val+( (level -50 )*2.55);
		}else{
			leveled = val-((50-level) * 2.55);
		}
		
		if(leveled > 255){
			leveled = 255;
		}else if(leveled<0){
			leveled = 0;
		}else{
			leveled = Math.round(leveled);
		}
		
		return (int)leveled;
	}
	
	public static void makeDiffusionImageData(byte[] rgba_data, int width, int height, int tone_value){
		int rval;
		int gval;
		int bval;
		int nlev;
		int nerr;
		int nearest;
		int index_err;
		int tval;
		int max_val = 0;
		int min_val = 255;
		double dtone_val;
		double dErrThr;
		double derr_dst;
		double dRGBVal;
		dtone_val = 0.15;
		// R300_DOT_LENGTH / width is integer division: widths 289 to 576 give 1 and a boost factor
		// of 0.15, wider images give 0 and 0.3, and width 288 gives 2 and 0.
		if(width >0){
			dtone_val *= (2.0-(R300_DOT_LENGTH/width));
		}
		for(int y=0; y<height; y++)
		{
			for(int x=0; x<width; x++)
			{
				// First pass: brighten each channel, average to grey, apply the tone level and
				// record the range for the stretch below.
				index_err = (((y * width) + x) )<<2;
				rval = byte2Int(rgba_data[index_err+0]);
				gval = byte2Int(rgba_data[index_err+1]);
				bval = byte2Int(rgba_data[index_err+2]);
				tval = (int)(255 * dtone_val);
				rval+=tval;
				gval+=tval;
				bval+=tval;
				rval = Math.min(rval, 255);
				gval = Math.min(gval, 255);
				bval = Math.min(bval, 255);
				
				dRGBVal = (rval+gval+bval)/3.0;
				nlev = leveledColor((int)Math.round(dRGBVal), tone_value);
				
				
				if(nlev>max_val){
					max_val = nlev;
				}
				if(nlev<min_val){
					min_val = nlev;
				}
				
				rgba_data[index_err+0] = (byte)nlev;
				rgba_data[index_err+1] = rgba_data[index_err+0];
				rgba_data[index_err+2] = rgba_data[index_err+0];
			}
		}
		Log.i(TAG, "min:" + min_val + ",max:" + max_val);
		if(max_val - min_val>0)
		{
			// stretch the grey levels to the full 0..255 range
			for(int y=0; y<height; y++)
			{
				for(int x=0; x<width; x++)
				{
					index_err = (((y * width) + x) )<<2;
					// With min 40 and max 200, a grey of 120 maps to 80 * 255 / 160 = 127.5,
					// rounded to 128.
					rgba_data[index_err+0] = (byte)Math.round((byte2Int(rgba_data[index_err+0])-min_val)*255.0/(max_val-min_val));
					rgba_data[index_err+1] = rgba_data[index_err+0];
					rgba_data[index_err+2] = rgba_data[index_err+0];
				}
			}
		}
		
		Log.i(TAG, "make_diffusion_image_data: "+tone_value);
		// Third pass: threshold each pixel at 128 and push the remainder onto unvisited
		// neighbours, so later pixels read values already shifted by earlier errors.
		for(int y=0; y<height; y++)
		{
			for(int x=0; x<width; x++)
			{
				int zoffset = 0;
				int index = (((y * width) + x) )<<2;
				// Only channel 0 carries the working grey value; channels 1 and 2 are overwritten
				// with the final dot below.
				nerr = byte2Int(rgba_data[index+zoffset]);
				index_err = (((y * width) + x) * 4 + zoffset);
				
				
				if(nerr<128){
					nearest =0;
				}
				else{ 
					nearest = 255;
				}
				
				nerr-=nearest;
				rgba_data[index_err] = (byte)nearest;
				
				//diffuse error
				
				//x+1, y
				if(x+1<width){
					dErrThr = 0.5375 * nerr;
					dRGBVal = byte2Int(rgba_data[((((y*width)+x+1)<<2) + zoffset)]);
					derr_dst = dRGBVal + dErrThr;
					// Targets are stored as bytes, so sums are clamped to 0..255 before being
					// written back.
					if(derr_dst<0){
						rgba_data[((((y*width)+x+1)<<2) + zoffset)] = 0;
					}else if(derr_dst>=0 && derr_dst <255){
						rgba_data[((((y*width)+x+1)<<2) + zoffset)] = (byte)Math.round(derr_dst);
					}else{
						rgba_data[((((y*width)+x+1)<<2) + zoffset)] = (byte)255;
					}
				}
				
				//x-1, y+1
				if (y+1<height && x-1>0)
				{
					dErrThr = 0.1875 * nerr;
					dRGBVal = byte2Int(rgba_data[((((y+1)*width)+x-1)<<2) + zoffset]);
					derr_dst = dRGBVal + dErrThr;
					if(derr_dst<0){
						rgba_data[((((y+1)*width)+x-1)<<2) + zoffset] = (byte)0;
					}else if(derr_dst >= 0 && derr_dst <255 ){
						rgba_data[((((y+1)*width)+x-1)<<2) + zoffset] = (byte)Math.round(derr_dst);
					}else{
						rgba_data[((((y+1)*width)+x-1)<<2) + zoffset] = (byte)255;
					}
				}
				
				//x, y+1
				if (y+1<height)
				{
					dErrThr = 0.3125 * nerr;
					dRGBVal = byte2Int(rgba_data[((((y+1)*width)+x)<<2) + zoffset]);
					derr_dst = dRGBVal + dErrThr;
					if(derr_dst<0){
						rgba_data[((((y+1)*width)+x)<<2) + zoffset] = (byte)0;
					}else if(derr_dst>=0 && derr_dst < 255){
						rgba_data[((((y+1)*width)+x)<<2) + zoffset] = (byte)Math.round(derr_dst);
					}else{
						rgba_data[((((y+1)*width)+x)<<2) + zoffset] = (byte)255;
					}
				}
				//x+1, y+1
				if (y+1<height && x+1<width)
				{
					dErrThr = 0.0625 * nerr;
					dRGBVal = byte2Int(rgba_data[((((y+1)*width)+x+1)<<2) + zoffset]); 
					derr_dst = dRGBVal + dErrThr;
					if(derr_dst<0){
						rgba_data[((((y+1)*width)+x+1)<<2) + zoffset] = (byte)(0);
					}else if(derr_dst >= 0 && derr_dst < 255){
						rgba_data[((((y+1)*width)+x+1)<<2) + zoffset] = (byte)Math.round(derr_dst);
					}else{
						rgba_data[((((y+1)*width)+x+1)<<2) + zoffset] = (byte)255;
					}
				}
				
				rgba_data[((y * width) + x)*4 + zoffset] = (byte)nearest;
				rgba_data[((y * width) + x)*4 + 1] = (byte)nearest;
				rgba_data[((y * width) + x)*4 + 2] = (byte)nearest;
				
					
					
			}
		}
			

	}
	
	private static byte getMonoDot(byte r, byte g, byte b, int level){
		byte oldData;
		int mono_level;
		
		// A pixel is white (0) only when all three channels exceed level percent of 255; otherwise
		// it is a dot (1).
		mono_level = (level*255/100);
		if((byte2Int(r)> mono_level) && (byte2Int(g)> mono_level) && (byte2Int(b)> mono_level)){
			oldData = 0x00;
		}else{
			oldData = 0x01;
		}
		return oldData;
	}
	
	public static byte[] makeMonoImageData(byte[] data, int width, int height, int tone_value){
		int xlen;
		xlen = height/24 + ((height%24!=0)?1:0);
		// Each 24-row band takes 5 header bytes, 3 bytes per column and 3 feed bytes; height 50
		// gives 3 bands.
		byte newdata[] = new byte [(width*3+5+3)*xlen];
		byte cols[] = new byte[24];
		byte oldData;
		byte newData;
		int idx = 0;
		int pixelIdx;
		int i;
		
		for(int y = 0; y < height; y+=24) {
		     // ESC * 33 nL nH: 24-dot bit image
		     newdata[idx++] = 0x1B;
		     newdata[idx++] = 0x2A;
		     newdata[idx++] = 0x21;
		     newdata[idx++] = (byte) (width%256); //width
		     newdata[idx++] = (byte) (width/256);
		     for(int x = 0; x < width; x++) {
		         for (i=0; i <24; i++){
		        	
		             if (y+i< height){
		            	// Bit i of a column comes from row y + i; rows past the image end take
		            	// INVALID_BYTE and stay unprinted.
		            	pixelIdx = ((y*width*4)+(x*4)+ width * i * 4);
		                oldData = getMonoDot(data[pixelIdx+0],data[pixelIdx+1],data[pixelIdx+2],tone_value); //r, g. b
		             }else{
		                 oldData = INVALID_BYTE;
		             }
		             cols[i] = oldData;
		         }
		         
		            
		        // Packs the 24 column flags into three bytes, with the topmost row in the high bit
		        // of the first byte.
		        for(i=0; i<24/8; i++){
		        	newData = 0;
		            if (cols[i*8+0] == 0x01) newData += 0x80;
		            if (cols[i*8+1] == 0x01) newData += 0x40;
		            if (cols[i*8+2] == 0x01) newData += 0x20;
		            if (cols[i*8+3] == 0x01) newData += 0x10;
		            if (cols[i*8+4] == 0x01) newData += 0x08;
		            if (cols[i*8+5] == 0x01) newData += 0x04;
		            if (cols[i*8+6] == 0x01) newData += 0x02;
		            if (cols[i*8+7] == 0x01) newData += 0x01;
		                newdata[idx++] = newData;
		            }
		        }        
		    // ESC J 24: feed 24 dots
		    newdata[idx++] = 0x1B;
		    newdata[idx++] = 0x4A;
		    newdata[idx++] = 0x18;
		}
		cols = null;
		return newdata;
		
	}

	
	public static String log(int value) {
		
		String bin = "";
		String format = "";
		// Pads to 32 digits before splitting into nibbles; 5 gives 29 zeros plus "101", printed as
		// eight space-separated groups ending "0101 ".
		for (int i = 0; i < Integer.numberOfLeadingZeros(value); i++) {
			bin += "0";
		}
		bin += Integer.toBinaryString(value);
		
		for (int i = 0; i < 32; i+=4) {
			String temp = bin.substring(i,  i+4);
			format += temp + " ";
		}
		return format;
	}
	
	static int byte2Int(byte data){
		return data & 0xff; // unsigned value of the byte
	}
	
	public static int bytesOfWidth(int width){
		// Rounds up to whole bytes; width 10 gives 2.
		return (width/8)+((width % 8 != 0)?1:0);
	}
	
	public static byte[] makeMonoGsvData(byte[] rgb_data, int width, int height, int tone_value, boolean header){
		int index;
		int bpos;
		int bwidth;
		byte mono_data;
		byte[] mono;
		int nlev;
		int nbPack;
		int bi = 0;

		bwidth = (width+7)/8;
		
		if(header){
			mono = new byte[(bwidth*height+8)];
		} else {
			mono = new byte[bwidth*height];
		}
		
		Log.i(TAG, "makeMonoGsvData["+rgb_data.length+"]:" + mono.length);
		nbPack = width/8+ ((width%8 !=0)?1:0);
		mono_data=0;
		if(header){
			// GS v 0 raster image header
			bi = 0;
			mono[bi++] = 0x1d;
			mono[bi++] = 0x76;
			mono[bi++] = 0x30;
			mono[bi++] = 0;
			mono[bi++] = (byte)(nbPack%256);
			mono[bi++] = (byte)(nbPack/256);
			mono[bi++] = (byte)(height%256);
			mono[bi++] = (byte)(height/256);
		}
		
		
		for(int i=0; i<height; i++) 
		{
			bpos = 0;
			for (int j=0; j<width; j++)
			{
				index = ((width*i+j)<<2)+ 0;
				// Threshold is tone percent of 255, so tone 50 gives 127 and dithered pixels of
				// 255 stay white; a tone of 0 forces every dot to 1.
				nlev = ((byte2Int(rgb_data[index+0])>=(255*tone_value/100)) 
						&& (byte2Int(rgb_data[index+1])>=(255*tone_value/100))
						&& (byte2Int(rgb_data[index+2])>=(255*tone_value/100)))
						&& tone_value !=0?0:1;
				
				// Each bit position is distinct within the byte, so the addition acts as a bitwise
				// OR, filling from the high bit.
				mono_data=(byte) (byte2Int(mono_data)+(nlev << (7-bpos%8) ));
				if (bpos==7) {
					mono[bi++] = mono_data;
					mono_data=0;
					bpos=0;
				} else bpos++;
			}
			// Rows are padded to whole bytes; width 10 leaves two bits in the top of a second
			// byte, so rows never share a byte.
			if (bpos!=0) {
				mono[bi++] = mono_data;
				mono_data=0;
				bpos=0;
			}
		}
		
		return mono;
		
	}
	
	private final static byte INVALID_BYTE = 0x00;

	
}
