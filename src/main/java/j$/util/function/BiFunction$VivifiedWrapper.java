/*
 * Adapts a java.util.function.BiFunction to the j$ BiFunction interface by forwarding each call to
 * the held delegate; convert maps null to null.
 */
package j$.util.function;

public final class BiFunction$VivifiedWrapper implements BiFunction {
   final java.util.function.BiFunction a;

   private BiFunction$VivifiedWrapper(java.util.function.BiFunction delegate) {
      this.a = delegate;
   }

   public static BiFunction convert(java.util.function.BiFunction delegate) {
      if (delegate == null) {
         return null;
      } else {
         // A BiFunction$Wrapper is unwrapped to its field a rather than wrapped again.
         return (BiFunction)(delegate instanceof BiFunction$Wrapper ? ((BiFunction$Wrapper)delegate).a : new BiFunction$VivifiedWrapper(delegate));
      }
   }

   @Override
   public final Object apply(Object arg1, Object arg2) {
      return this.a.apply(arg1, arg2);
   }

   @Override
   public final BiFunction b(Function after) {
      // Composes on the delegate with andThen, then converts the result back to this interface.
      return convert(this.a.andThen(m_2.a(after)));
   }
}
