/*
 * Holds two lists of InfectionCompleted entries, ordinary and pathogen; either stays null until
 * assigned.
 */
package cn.sylatec.medicinehelper.common.model;

import java.util.ArrayList;

public class InfectionGroupCompleted {
	public ArrayList<InfectionCompleted> ordinary;
	public ArrayList<InfectionCompleted> pathogen;
}
