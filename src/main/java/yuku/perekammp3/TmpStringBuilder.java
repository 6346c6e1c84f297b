/*
 * Gives each thread one reusable StringBuilder; users clear it before appending.
 */
package yuku.perekammp3;

final class TmpStringBuilder extends ThreadLocal<StringBuilder> { 
	@Override
	protected StringBuilder initialValue() {
		return new StringBuilder();
	}
}
