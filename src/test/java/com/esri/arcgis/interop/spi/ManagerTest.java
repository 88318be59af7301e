package com.esri.arcgis.interop.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ManagerTest {
	public interface IShape {
		String name();
	}

	/** Found by convention: the package of the class asked for, the interface name and "Impl". */
	public static class IShapeImpl implements IShape {
		public String name() {
			return "default";
		}
	}

	public static class Circle implements IShape {
		public String name() {
			return "circle";
		}
	}

	public interface IOther {
	}

	@Test
	public void implementationsAreFoundByConventionOrRegistration() {
		assertEquals("default", ((IShape) Manager.get(ManagerTest.class, IShape.class)).name());
		assertNull(Manager.get(ManagerTest.class, IOther.class));
		Manager.set(Circle.class, IShape.class);
		assertTrue(Manager.get(ManagerTest.class, IShape.class) instanceof Circle);
	}
}
