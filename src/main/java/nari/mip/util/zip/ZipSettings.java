package nari.mip.util.zip;

/**
 * 表示创建 ZIP 压缩文件时进行的各种设置。
 */
public class ZipSettings {

	//region 公共属性
	//region public String getComment()
	/**
	 * 注释。
	 */
	private String _comment = null;
	
	/**
	 * 获取 Zip 存档的注释。
	 * 
	 * @return Zip 存档的注释。
	 */
	public String getComment(){
		return _comment;
	}
	
	/**
	 * 设置 Zip 存档的注释。
	 * 
	 * @param p_value 要设置的 Zip 存档注释。
	 */
	public void setComment(String p_value){
		// Null is allowed and means the archive gets no comment.
		_comment = p_value;
	}
	//endregion
	
	//region public ZipLevel getLevel()
	/**
	 * 压缩级别。
	 */
	private ZipLevel _level = ZipLevel.NORMAL;
	
	/**
	 * 获取 Zip 存档的压缩级别。
	 * 
	 * @return Zip 存档的压缩级别。
	 */
	public ZipLevel getLevel(){
		return _level;
	}
	
	/**
	 * 设置 Zip 存档的压缩级别。
	 * 
	 * @param p_value 要设置的压缩级别。
	 */
	public void setLevel(ZipLevel p_value){
		// A null level makes compress fail with NullPointerException when it reads value().
		_level = p_value;
	}
	//endregion
	
	//endregion
}
