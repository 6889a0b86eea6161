// Stand-in for androidx data binding's DataBinderMapper (databinding-runtime is not served): a
// mapper of bound layouts that names the other mappers it needs (io.healthy.dip.DataBinderMapperImpl).
package androidx.databinding;

import java.util.Collections;
import java.util.List;

/**
 * Omits androidx's abstract getDataBinder and getLayoutId.
 */
public abstract class DataBinderMapper {
    /** The mappers to look bindings up in besides this one; none unless a mapper names some. */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
