/*
 * Callback a host activity implements to hear when database loading starts and finishes.
 */
package cn.sylatec.medicinehelper.guide;

public interface DbLoadListener {
	void onStart();
	void onFinish();
}
