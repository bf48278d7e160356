/*
 * An RxJava Action whose run does nothing when invoked.
 */
package cn.sylatec.medicinehelper.exdatamanage

import io.reactivex.functions.Action

internal object DeleteNoOpAction : Action {
    @Throws(Exception::class)
    override fun run() {
    }
}
