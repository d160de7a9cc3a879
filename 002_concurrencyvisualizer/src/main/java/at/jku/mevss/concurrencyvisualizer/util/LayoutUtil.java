/*
 * Builds Swing selection controls for drill-down levels and groups, plus a scroll-pane size
 * correction. DrillDownHandler fills a container with a chain of combo boxes, one per drill-down
 * level. It rebuilds the whole chain whenever a selection changes, so each box offers only items
 * not picked above it. GroupHandler adds one check box per group and keeps the checked groups in
 * an enum set. Callers read the current selections through the getters after user events.
 */
package at.jku.mevss.concurrencyvisualizer.util;

import at.jku.mevss.concurrencyvisualizer.DrillDown;
import at.jku.mevss.concurrencyvisualizer.shared.ComboBox;
import at.jku.mevss.concurrencyvisualizer.shared.ComboBoxModel;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import sun.evtracing.processing.statistics.metadata.Group;

public class LayoutUtil
{
	private LayoutUtil()
	{
	}

	/**
	 * Fixes the issue where the horizontal scrollbar of the {@link JScrollPane} isn't shown correctly sometimes.
	 * 
	 * @param scrollPane the {@link JScrollPane} which suffers from the layout issue
	 */
	public static void handleHorizontalScrollbarLayout(JScrollPane scrollPane)
	{
		// Clearing the preferred size makes getPreferredSize compute it from the layout again, so
		// a height added by an earlier call is not added twice.
		scrollPane.setPreferredSize(null);
		final JScrollBar sb = scrollPane.getHorizontalScrollBar();
		if (sb.isShowing())
		{
			final Dimension before = scrollPane.getPreferredSize();
			// A visible horizontal bar takes space from the viewport, so its height is added to
			// keep the content fully visible.
			scrollPane.setPreferredSize(new Dimension(before.width, before.height + sb.getPreferredSize().height));
		}
		scrollPane.revalidate();
		// The window is revalidated too so enclosing layouts pick up the new preferred size; this
		// is skipped while the pane has no window.
		if (SwingUtilities.getWindowAncestor(sb) != null)
			SwingUtilities.getWindowAncestor(sb).revalidate();
	}

	public static class DrillDownHandler
	{
		private final JComponent container;
		private Consumer<ItemEvent> action;
		private final Set<DrillDown> exclusions;
		/**
		 * Chosen levels in order, always ending with a NONE sentinel added by setDrillDown; the
		 * sentinel yields the trailing empty box used to add another level, and the getter exposes
		 * it too.
		 */
		private final List<DrillDown> currentDrillDownSelection = new ArrayList<>();
		private int maxSameDrillDownDepth = 0;
		/**
		 * Widest combo box seen so far; it only grows, and narrower boxes are widened to it.
		 */
		private int maxComboBoxWidth = 0;

		public DrillDownHandler(JComponent container, Consumer<ItemEvent> action, List<DrillDown> defaults)
		{
			this(container, action, null, defaults);
		}

		public DrillDownHandler(JComponent container, Consumer<ItemEvent> action, Set<DrillDown> exclusions, List<DrillDown> defaults)
		{
			this.container = container;
			this.action = action;
			this.exclusions = exclusions == null ? Collections.emptySet() : new HashSet<>(exclusions);
			setDrillDown(defaults);
		}

		private void setDrillDown(List<DrillDown> selection)
		{
			currentDrillDownSelection.clear();
			currentDrillDownSelection.addAll(selection);
			currentDrillDownSelection.add(DrillDown.NONE);
			updateDrillDownComboBoxes();
		}

		private void createItemsFor(ComboBox<DrillDown> comboBox, int index)
		{
			// Items chosen at earlier levels, plus the fixed exclusions, are not offered; items
			// chosen at later levels stay available, and picking one cuts the chain in the
			// listener below.
			List<DrillDown> itemsToExclude = new ArrayList<>(currentDrillDownSelection.subList(0, index));
			itemsToExclude.addAll(exclusions);
			final List<DrillDown> items = DrillDown.getAllExcept(itemsToExclude);
			// The first level must hold a real drill-down, so NONE is not offered there.
			if (index == 0)
				items.remove(DrillDown.NONE);
			comboBox.setModel(new ComboBoxModel(items));
		}

		private void updateDrillDownComboBoxes()
		{
			// The chain is rebuilt from scratch on every change.
			container.removeAll();

			int i = 0;
			for (final DrillDown d : currentDrillDownSelection)
			{
				final int index = i;
				// One value is NONE, so at most values().length - 1 boxes appear; with four
				// values, the sentinel after three real picks gets no box.
				if (index < DrillDown.values().length - 1)
				{
					final ComboBox<DrillDown> c = new ComboBox<>();
					createItemsFor(c, index);
					if (c.getPreferredSize().width > maxComboBoxWidth)
						maxComboBoxWidth = c.getPreferredSize().width;
					if (c.getPreferredSize().width < maxComboBoxWidth)
						c.setPreferredSize(new Dimension(maxComboBoxWidth, c.getPreferredSize().height));
					// Selected before the listeners are attached, so the initial selection does
					// not fire them.
					c.setSelectedItem(d);
					if (action != null)
						c.addItemSelectedAction(action);
					c.addItemSelectedAction(event ->
					{
						final DrillDown newSelected = c.getSelectedItem();
						// Records the level the user changed, one less when that level is cleared
						// with NONE.
						maxSameDrillDownDepth = index;
						if (newSelected != DrillDown.NONE && !currentDrillDownSelection.contains(newSelected))
						{
							// A real item at index is replaced; the sentinel is kept and shifted
							// right, e.g. [A, NONE] with B picked at index 1 becomes [A, B, NONE].
							if (currentDrillDownSelection.get(index) != DrillDown.NONE)
								currentDrillDownSelection.remove(index);
							currentDrillDownSelection.add(index, newSelected);
							updateDrillDownComboBoxes();
						}
						else
						{
							if (newSelected == DrillDown.NONE)
								maxSameDrillDownDepth--;
							// remove all and re add the selection to cope with the situation when the user selects the same drill down again.
							final List<DrillDown> newDrillDownSelection = new ArrayList<>(index);
							for (int n = 0; n < index; n++)
								newDrillDownSelection.add(currentDrillDownSelection.get(n));
							if (newSelected != DrillDown.NONE)
								newDrillDownSelection.add(newSelected);
							setDrillDown(newDrillDownSelection);
						}
					});
					container.add(c);
				}
				i++;
			}
		}

		public List<DrillDown> getCurrentDrillDownSelection()
		{
			// Read-only view that follows later changes, including the trailing NONE.
			return Collections.unmodifiableList(currentDrillDownSelection);
		}

		public int getMaxSameDrillDownDepth()
		{
			return maxSameDrillDownDepth;
		}

		public void setMaxSameDrillDownDepth(int maxSameDrillDownDepth)
		{
			this.maxSameDrillDownDepth = maxSameDrillDownDepth;
		}

	}

	public static class GroupHandler
	{
		private final EnumSet<Group> currentGroupSelection = EnumSet.noneOf(Group.class);

		public GroupHandler(JComponent container, Group... selected)
		{
			this(container, null, selected);
		}

		public GroupHandler(JComponent container, ActionListener action, Group... selected)
		{
			currentGroupSelection.addAll(Arrays.asList(selected));

			// One check box per group except Hidden.
			for (final Group g : Group.values())
				if (g != Group.Hidden)
				{
					final JCheckBox checkBox = new JCheckBox(g.toString());
					if (action != null)
						checkBox.addActionListener(action);
					checkBox.addActionListener(event ->
					{
						if (checkBox.isSelected())
							currentGroupSelection.add(g);
						else
							currentGroupSelection.remove(g);
					});
					// setSelected fires no ActionEvent, so setting the initial state after adding
					// the listeners does not run them.
					checkBox.setSelected(currentGroupSelection.contains(g));
					container.add(checkBox);
				}
				else
					currentGroupSelection.add(g); // the hidden group is never accessible.
		}

		public EnumSet<Group> getCurrentGroupSelection()
		{
			// A clone is returned so callers cannot change the handler's selection.
			return currentGroupSelection.clone();
		}
	}

}
