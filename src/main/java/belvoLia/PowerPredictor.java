/*
 * Estimates power in watts as 48 plus e raised to 4.04115 times the achieved occupancy.
 */
package belvoLia;

public class PowerPredictor {
	
	
	public double getCalculatedPower(double achievedOccupancy) {		
		double powerWatts = 0.00;		
		int basePower = 48;
		double exponent = achievedOccupancy + (3.04115 * achievedOccupancy) ;
        powerWatts = Math.exp(exponent)+basePower;
        
		return powerWatts;
	}



}
