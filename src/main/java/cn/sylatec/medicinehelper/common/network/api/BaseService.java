/*
 * Empty abstract base class that DrugService and NewsService extend.
 */
package cn.sylatec.medicinehelper.common.network.api;

public abstract class BaseService {
}
