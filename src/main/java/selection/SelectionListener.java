/*
 * Reports a picker grid's selected-item count through one callback method.
 */
package selection;

/** Told the number of selected items each time the selection of a picker grid changes. */
public interface SelectionListener {
	void updateSelectedCount(int selectedCount);
}
