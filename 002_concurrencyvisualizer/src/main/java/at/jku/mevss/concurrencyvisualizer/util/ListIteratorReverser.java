/*
 * Presents a ListIterator as an Iterable that walks it backwards, swapping next and previous and
 * their index methods; remove, set and add pass straight through. Every iterator() call wraps the
 * same underlying iterator, so they share its position.
 */
package at.jku.mevss.concurrencyvisualizer.util;

import java.util.ListIterator;

public class ListIteratorReverser<T> implements Iterable<T>
{
	private final ListIterator<T> iterator;

	public ListIteratorReverser(ListIterator<T> iterator)
	{
		this.iterator = iterator;
	}

	@Override
	public ListIterator<T> iterator()
	{
		return new ListIterator<T>()
		{
			@Override
			public boolean hasNext()
			{
				return iterator.hasPrevious();
			}

			@Override
			public T next()
			{
				return iterator.previous();
			}

			@Override
			public boolean hasPrevious()
			{
				return iterator.hasNext();
			}

			@Override
			public T previous()
			{
				return iterator.next();
			}

			@Override
			public int nextIndex()
			{
				// For a three-element list iterator at position 3, this reports 2, the index
				// next() returns.
				return iterator.previousIndex();
			}

			@Override
			public int previousIndex()
			{
				return iterator.nextIndex();
			}

			@Override
			public void remove()
			{
				iterator.remove();
			}

			@Override
			public void set(T e)
			{
				iterator.set(e);
			}

			@Override
			public void add(T e)
			{
				iterator.add(e);
			}
		};
	}
}
