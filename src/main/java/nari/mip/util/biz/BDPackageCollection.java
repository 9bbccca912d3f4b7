/*
 * Keyed collection of data packages, indexed by the ID that getPackageID returns.
 */
package nari.mip.util.biz;

import nari.mip.core.KeyedCollection;

public class BDPackageCollection extends KeyedCollection<String, BDPackage>
{
    private static final long serialVersionUID = -930345596165081044L;

    public BDPackageCollection() { }
    public BDPackageCollection(int p_initialCapacity) { super(p_initialCapacity); }

    /**
     * Sizes the collection to the number of arguments, then adds each package in order.
     */
    public BDPackageCollection(BDPackage... p_packages)
    {
        super(p_packages.length);
        for (BDPackage p : p_packages) { add(p); }
    }

    @Override
    protected String getKeyForItem(BDPackage p_item) { return p_item.getPackageID(); }
}
