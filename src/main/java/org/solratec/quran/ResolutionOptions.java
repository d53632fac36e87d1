/*
 * Maps resolution choices to the integers 0 to 3 and back again.
 */
package org.solratec.quran;

enum ResolutionOptions {
		UNSET(0),
		HIGH(1),
		MEDIUM(2),
		STANDARD(3);

		private int value;
		
		private ResolutionOptions(int value) {
			this.value = value;
		}
		
		public int value() {
			return value;
		}
		
		/**
		 * Any integer outside 1 to 3, such as 0, -1 or 7, gives UNSET.
		 */
		public static ResolutionOptions getEnumFromInt(int theInt) {
			ResolutionOptions retValue = ResolutionOptions.UNSET;
			
			switch (theInt) {
			case 1:
				retValue = ResolutionOptions.HIGH;
				break;
			case 2:
				retValue = ResolutionOptions.MEDIUM;
				break;
			case 3:
				retValue = ResolutionOptions.STANDARD;
				break;
			default:
				break;
			}
			
			return retValue;
		}
	};
