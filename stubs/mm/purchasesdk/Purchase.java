package mm.purchasesdk;

// SKELETON: billing stand-in, to be written
public class Purchase {
}
