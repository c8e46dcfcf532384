package fenrelia.locker.preferences;

import java.math.BigDecimal;

/**
 * Comparison between colors based on the CIE LAB color model.
 * 
 * The interpretation of the difference value between two colors is as follows:

        1 < Δ.E.ab < 2 the difference between the two colors can be perceived by
                       only an experienced observer;
                       
        2 < Δ.E.ab < 10 the difference can be perceived;
        
        10 < Δ.E.ab < 50 two colors are related: two colors are more opposition than
                        similitude;
                        
        Δ.E.ab > 100 two completely opposite colors;

 *
 */
public class ColorTools {

	/**
	 * Given two RGB values, compute the difference between two colors
	 * 
	 * NOTE: the alpha is discarded!
	 * 
	 * @param RGB_A First color
	 * @param RGB_B Second color
	 * @return The difference. See {@link ColorTools}
	 */
	public static double findDifference (int RGB_A,  int RGB_B) {
    	// Both colors go through the same conversion, so the result depends only on their LAB
    	// values.
    	LAB lab1 = RGBtoLAB(RGB_A);
    	LAB lab2 = RGBtoLAB(RGB_B);
    	return findDifference(lab1, lab2);
	}

	public static double findDifference (LAB lab1, LAB lab2) {
		// KL, K1 and K2 are the weighting factors of the CIE94 graphic arts variant; note that
		// both chroma weights use the first color's chroma, so swapping the arguments can change
		// the result.
		double KL = 1;
		double K1 = 0.045;
		double K2 = 0.015;
		
		double dL = lab1.getL() - lab2.getL();
		double c1 = Math.sqrt(Math.pow(lab1.geta(), 2) + Math.pow(lab1.getb(), 2));
		double c2 = Math.sqrt(Math.pow(lab2.geta(), 2) + Math.pow(lab2.getb(), 2));
		double dC = c1 - c2;
		double da = lab1.geta() - lab2.geta();
		double db = lab1.getb() - lab2.getb();
		// Hue difference derived from the a/b distance minus the chroma difference, so that the
		// three terms are independent.
		double dH = Math.sqrt(Math.pow(da, 2) + Math.pow(db, 2) - Math.pow(dC, 2));

		
		double sec1 = Math.pow((dL/KL), 2);
		double sec2 = Math.pow((dC/(1+K1*c1)), 2);
		double sec3 = Math.pow((dH/(1+K2*c1)), 2);
		
		return Math.sqrt(sec1+sec2+sec3);
	}
	
	/**
	 * Convert RGB color to LAB color model
	 * 
	 * @param RGB
	 * 		A standard color
	 * @return
	 * 		The color converted
	 */
	public static LAB RGBtoLAB(int RGB) {
		// Red is taken from bits 16 to 23 and blue from the lowest byte; the top byte is read but
		// never used.
		int r = (RGB >> 16) & 0xFF;
		int g = (RGB >> 8) & 0xFF;
		int b = (RGB) & 0xFF;
		int i = (RGB >> 24) & 0xFF;
		return RGBtoLAB(r, g, b);
	}
	
	/**
	 * Convert RGB color to LAB color model
	 * 
	 * @param r
	 * 		Red (0-255)
	 * @param g
	 * 		Green (0-255)
	 * @param b
	 * 		Blue (0-255)
	 * @return
	 * 		The color converted
	 */
	public static LAB RGBtoLAB(int r, int g, int b) {
		    // For the conversion we first convert RGB to XYZ

			
		    BigDecimal temp = new BigDecimal(r);
		    BigDecimal divisor = new BigDecimal(255);
		    // Each channel is scaled to 0..1 and rounded to five decimals; for example 128 becomes
		    // 0.50196.
		    double normal_R = temp.divide(divisor, 5, BigDecimal.ROUND_HALF_UP).doubleValue();
		    temp = new BigDecimal(g);
		    double normal_G = temp.divide(divisor, 5, BigDecimal.ROUND_HALF_UP).doubleValue();
		    temp = new BigDecimal(b);
		    double normal_B = temp.divide(divisor, 5, BigDecimal.ROUND_HALF_UP).doubleValue();


		    // Reverses the sRGB gamma: values above 0.04045 use the 2.4 power curve, lower ones
		    // the linear part. Example: 0.50196 gives about 0.2159.
		    if (normal_R > 0.04045)
		        normal_R = Math.pow( new BigDecimal(normal_R + 0.055).divide(new BigDecimal (1.055),
		        		5, BigDecimal.ROUND_HALF_UP).doubleValue(), 2.4 );
		    else
		    	normal_R = new BigDecimal(normal_R).divide(new BigDecimal(12.92),
		        		5, BigDecimal.ROUND_HALF_UP).doubleValue();
		    if (normal_G > 0.04045)
		        normal_G = Math.pow( new BigDecimal(normal_G + 0.055).divide(new BigDecimal (1.055),
		        		5, BigDecimal.ROUND_HALF_UP).doubleValue(), 2.4 );
		    else
		    	normal_G = new BigDecimal(normal_G).divide(new BigDecimal(12.92),
		        		5, BigDecimal.ROUND_HALF_UP).doubleValue();
		    if (normal_B > 0.04045)
		        normal_B = Math.pow( new BigDecimal(normal_B + 0.055).divide(new BigDecimal (1.055),
		        		5, BigDecimal.ROUND_HALF_UP).doubleValue(), 2.4 );
		    else
		    	normal_B = new BigDecimal(normal_B).divide(new BigDecimal(12.92),
		        		5, BigDecimal.ROUND_HALF_UP).doubleValue();

 		    // Scaled to 0..100 so that X, Y and Z match the D65 white reference below.
 		    normal_R *= 100;
 		 	normal_G *= 100;
 		    normal_B *= 100;
 		    
		    // Linear RGB to XYZ with the sRGB primaries; pure white gives about X 95.05, Y 100.00,
		    // Z 108.9.
		    double X = normal_R * 0.4124 + normal_G * 0.3576 + normal_B * 0.1805;
		    double Y = normal_R * 0.2126 + normal_G * 0.7152 + normal_B * 0.0722;
		    double Z = normal_R * 0.0193 + normal_G * 0.1192 + normal_B * 0.9505;
		    
		    // Next convert XYZ to CIE-L*a*b*

		    // reference white D65
		    
		    BigDecimal ref_X = new BigDecimal(95.047);
		    BigDecimal ref_Y = new BigDecimal(100.000);
		    BigDecimal ref_Z = new BigDecimal(108.883);
		    // Dividing by the D65 white maps that white to about 1 on each axis.
		    double normal_x = new BigDecimal(X).divide(ref_X, 5, BigDecimal.ROUND_HALF_UP).doubleValue();
		    double normal_y = new BigDecimal(Y).divide(ref_Y, 5, BigDecimal.ROUND_HALF_UP).doubleValue();
		    double normal_z = new BigDecimal(Z).divide(ref_Z, 5, BigDecimal.ROUND_HALF_UP).doubleValue();

		      // The cube root holds above 0.008856; below it the linear part keeps the curve
		      // finite and continuous near black. The exponent is 1/3 rounded to 0.33333.
		      if ( normal_x > 0.008856 ) 
		    	  normal_x = Math.pow( normal_x , new BigDecimal(1).divide(new BigDecimal(3),
		        		5, BigDecimal.ROUND_HALF_UP).doubleValue() );
		      else                  
		    	  normal_x = (7.787 * normal_x ) + new BigDecimal(16).divide(new BigDecimal(116),
		            		5, BigDecimal.ROUND_HALF_UP).doubleValue();
		      if ( normal_y > 0.008856 ) 
		    	  normal_y = Math.pow( normal_y , new BigDecimal(1).divide(new BigDecimal(3),
		          		5, BigDecimal.ROUND_HALF_UP).doubleValue());
		      else                  
		    	  normal_y = ( 7.787 * normal_y ) + new BigDecimal(16).divide(new BigDecimal(116),
		          		5, BigDecimal.ROUND_HALF_UP).doubleValue();
		      if ( normal_z > 0.008856 ) 
		    	  normal_z = Math.pow( normal_z , new BigDecimal(1).divide(new BigDecimal(3),
		          		5, BigDecimal.ROUND_HALF_UP).doubleValue());
		      else                  
		    	  normal_z = ( 7.787 * normal_z ) + new BigDecimal(16).divide(new BigDecimal(116),
		          		5, BigDecimal.ROUND_HALF_UP).doubleValue();
		    
		    // White gives L about 100 and a, b near 0; black gives L 0.
		    double cie_L = 116 * normal_y  - 16;
		    double cie_a = 500 * ( normal_x - normal_y);
		    double cie_b = 200 * ( normal_y - normal_z );
		    
		    // Dividing by one only rounds each component to five decimals.
		    return new LAB(new BigDecimal(cie_L).divide(new BigDecimal(1),
		    		5, BigDecimal.ROUND_HALF_UP).doubleValue(), 
		    		new BigDecimal(cie_a).divide(new BigDecimal(1),
		    	    		5, BigDecimal.ROUND_HALF_UP).doubleValue(), 
		    	    		new BigDecimal(cie_b).divide(new BigDecimal(1),
		    	    	    		5, BigDecimal.ROUND_HALF_UP).doubleValue());
		
	}
	
	
	/**
	 * Plain holder for L*, a* and b*; the empty constructor gives black, with all three zero.
	 */
	public static class LAB {
		private double L;
		private double a;
		private double b;
		
		public LAB() {
			L = 0;
			a = 0;
			b = 0;
		}
		
		public LAB(double L, double a, double b) {
			this.L = L;
			this.a = a;
			this.b = b;
		}
		
		public double getL() {
			return L;
		}
		
		public double geta() {
			return a;
		}
		
		public double getb() {
			return b;
		}
	}
}
