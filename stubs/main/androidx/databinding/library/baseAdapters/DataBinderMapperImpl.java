// Stand-in for the base-adapters DataBinderMapperImpl of androidx data binding (databinding-adapters
// is not served): the library's own mapper, with no layouts and no dependencies of its own.
package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
}
