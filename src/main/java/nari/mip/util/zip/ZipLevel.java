package nari.mip.util.zip;

/**
 * 指定 Zip 存档的压缩级别。
 */
public enum ZipLevel{

	//region 枚举成员
	/// <summary>不压缩数据。</summary>
    STORE(0),
    /// <summary>最快的压缩。</summary>
    FASTEST(2),
    /// <summary>较快的压缩。</summary>
    FASTER(3),
    /// <summary>快速的压缩。</summary>
    FAST(4),
    /// <summary>普通的压缩。</summary>
    NORMAL(5),
    /// <summary>良好的压缩。</summary>
    GOOD(6),
    /// <summary>较好的压缩。</summary>
    BETTER(8),
    /// <summary>最好的压缩。</summary>
    BEST(9);
	//endregion

	//region 构造函数
	ZipLevel(int p_value){
		this._value = p_value;
	}
	//endregion

	//region 公共属性
	//region public int value()
	/**
	 * 获取枚举值对应的整数值。
	 * 
	 * @return 枚举值对应的整数值。
	 */
	public int value(){
		return this._value;
	}
	//endregion
	//endregion

	//region 私有属性
	/**
	 * 枚举值对应的整数值。
	 */
	private int _value = 0;
	//endregion

	//region 静态方法
	//region public static ZipLevel valueOf(int p_value)
	/**
	 * 根据整数值获取对应的枚举成员。
	 * @param p_value 要获取成员的整数值。
	 * @return 如果整数值存在对应的枚举成员，则返回该枚举成员，否则返回默认的枚举成员。
	 */
	public static ZipLevel valueOf(int p_value){
		// This overloads the enum's implicit valueOf(String). The levels 0 to 9 go to Deflater.
		if(p_value == STORE.value()){
			return ZipLevel.STORE;
		}
		if(p_value == FASTEST.value()){
			return ZipLevel.FASTEST;
		}
        if(p_value == FASTER.value()){
           	return ZipLevel.FASTER;
        }
        if(p_value == FAST.value()){
           	return ZipLevel.FAST;
        }
        if(p_value == NORMAL.value()){
           	return ZipLevel.NORMAL;
        }
        if(p_value == GOOD.value()){
           	return ZipLevel.GOOD;
        }
        if(p_value == BETTER.value()){
           	return ZipLevel.BETTER;
        }
        if(p_value == BEST.value()){
           	return ZipLevel.BEST;
        }
        // Any value without a member, such as 1, 7 or -1, falls back to STORE instead of failing.
        return ZipLevel.STORE;
	}
	//endregion
	//endregion
}
