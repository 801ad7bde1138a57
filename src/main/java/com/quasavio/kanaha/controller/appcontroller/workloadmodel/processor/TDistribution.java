package com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor;

/**
 * Approximation of the inverse Student t distribution.
 */
public class TDistribution {
	
	/**
	 * Fields of this class are compile-time constants, so other classes that read this string get
	 * a copy of it at compile time.
	 */
	public static final String IBM_COPYRIGHT =
		  "Licensed Materials - Property of Acme Works\n"
		+ "5724-F75\n"
		+ "(C) Copyright Acme Works  2003\n"
		+ "All Rights Reserved\n"
		+ "US Government Users Restricted Rights -"
		+ "Use, duplication or \ndisclosure restricted by GSA ADP Schedule "
		+ "Contract with Acme Works";
   private int degreeOfFreedom;
	
	
	private double getInverse(double p) {
		double x,y,a,b,c,d;
		double sign = -1.0;
		// Probabilities at or beyond the ends of the range map to the largest finite doubles
		// rather than to infinity, so p=0 yields -Double.MAX_VALUE.
		if(p <= 0.) return -java.lang.Double.MAX_VALUE;
		if(p >= 1.) return java.lang.Double.MAX_VALUE;
		// The upper tail is folded onto the lower one, so the rest works with p <= 0.5 and
		// restores the sign at the end. For example, p=0.975 is computed as 0.025 with a positive
		// sign.
		if(p > 0.5){
			p=1.0-p;
			sign=1.0;
			}
		// Closed form for two degrees of freedom: p=0.25 gives sqrt(1/(2*0.25*0.75)-2) = 0.8165,
		// returned as -0.8165.
		if(degreeOfFreedom == 2){
			x = Math.sqrt(1.0/(2.0 * p * (1.0-p))-2.0);
			return(sign*x);
			}
		// Closed form for one degree of freedom: p=0.25 gives 1/tan(PI/4) = 1, returned as -1.
		if(degreeOfFreedom == 1){
			x=1.0/Math.tan(Math.PI * p);
			return(sign*x);
			}
		a = 1/(degreeOfFreedom-0.5);
		b=48/(a*a);
		c=(((20700.0*a/b)-98.0)*a-16.0)*a+96.36;
		d=(((94.5/(b+c))-3.0)/b+1.0)*Math.sqrt(a*Math.PI/2.0)*degreeOfFreedom;
		y=Math.exp(2.0/degreeOfFreedom * Math.log(d*p*2.0));
		if(y > 0.05+a){
			NormalDistribution nd = new NormalDistribution();
			x=nd.qnorm(p);
			y=x*x;
			if(degreeOfFreedom < 5) c=c+0.3*(degreeOfFreedom-4.5)*(x+0.6);
			c=(((0.05*d*x-5.0)*x-7.0)*x-2.0)*x+b+c;
			y=(((((0.4*y+6.3)*y+36.0)*y+94.5)/c-y-3.0)/b+1.0)*x;
			y=a*y*y;
			// Below 0.002 a second-order expansion replaces exp(y)-1, which would lose digits to
			// cancellation for small y.
			y = y > 0.002 ? Math.exp(y)-1 : 0.5*y*y+y;
			}
		else{
			double t=(degreeOfFreedom+6.0)/(degreeOfFreedom*y);
			t=(t-0.089*d-0.822)*(degreeOfFreedom+2.0)*3.0;
			t=1.0/t+0.5/(degreeOfFreedom+4.0);
			t=t*y - 1.0;
			y=t* (degreeOfFreedom+1)/(degreeOfFreedom+2)+1/y;
			}
		x=Math.sqrt(degreeOfFreedom*y);
		return(sign*x);

		}
	
	/**
	 * Constuct inverse T distribution for the given degree of freedom.
	 * @param df int: degree of freedom
	 */
	public TDistribution(int df){
		degreeOfFreedom = df;
		}
	
	/**
	 * Get inverse value of T distribution function at the given p value.
	 * @param p double: must be in range 0 <= p < 1
	 * @return double: T value 
	 */
	public double inverse(double p){
		return getInverse(p);
		}

	}
