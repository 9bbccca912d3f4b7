/*
 * Lists the kinds of change recorded in the business data log, each tied to a fixed integer code,
 * with a lookup that turns a code back into its constant.
 */
package nari.mip.util.biz;

/**
 * 枚举业务数据操作的类型。
 */
public enum BusinessDataOperationType {
    
    /** 无效的业务数据操作类型。 */
    NONE(0),
    
    /** 向一个业务数据的记录中写入数据。 */
    INSERT(1),
    
    /** 更新一个已存在的业务数据。 */
    UPDATE(2),
    
    /** 删除一个业务数据。 */
    DELETE(3),
    
    /** 向一个业务数据记录中写入一个附件属性数据。 */
    INSERT_FILE(4),
    
    /** 更新一个已存在的业务数据记录中的某个附件属性数据。 */
    UPDATE_FILE(5),
    
    /** 删除一个业务数据记录中的某个附件属性数据。 */
    DELETE_FILE(6);
    
    /**
     * Each constant stores its code, 0 through 6, which value() returns.
     */
    private BusinessDataOperationType(final int p_value) {
        this._value = p_value;
    }
    
    /** 业务操作的数字值。 */
    public int value() {
        return this._value;
    }
    
    /** 业务操作的数字值。 */
    private int _value = 0;
    
    /**
     * 将指定的整型值转换为 BusinessDataOperationType 值。
     * @param p_value 指定一个 int 包含某一业务操作类型的数值。
     * @return 返回指定值所对应的 BusinessDataOperationType 值，如果没有找到对应的值，则返回 BusinessDataOperationType.NONE。
     */
    public static BusinessDataOperationType valueOf(final int p_value) {
        // This overload checks the codes one by one and maps every unmatched value to NONE, e.g. 3
        // gives DELETE while 0 and 9 both give NONE.
        if (p_value == INSERT.value()) {
            return INSERT;
        } else if (p_value == UPDATE.value()) {
            return UPDATE;
        } else if (p_value == DELETE.value()) {
            return DELETE;
        } else if (p_value == INSERT_FILE.value()) {
            return INSERT_FILE;
        } else if (p_value == UPDATE_FILE.value()) {
            return UPDATE_FILE;
        } else if (p_value == DELETE_FILE.value()) {
            return DELETE_FILE;
        } else {
            return NONE;
        }
    }
    
}
