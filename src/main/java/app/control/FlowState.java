/*
 * Maps each flow state to a fixed integer code and back, so the state can be kept or passed as a
 * plain int.
 */
package app.control;

import java.security.InvalidParameterException;

public enum FlowState
{
    idle(0),
    inStep(1),
    finished_failed(2),
    finished_success(3);
    
    private final int value;
    
    FlowState(int newValue)
    {
        value = newValue;
    }
    
    public int getValue() { return value; }

    /**
     * The reverse of getValue; any code outside 0 to 3 throws InvalidParameterException.
     */
    public static FlowState fromValue(int value)
    {
        if (value == 0)
        {
            return idle;
        }
        else if (value == 1)
        {
            return inStep;
        }
        else if (value == 2)
        {
            return finished_failed;
        }
        else if (value == 3)
        {
            return finished_success;
        }
        else
        {
            throw new InvalidParameterException();
        }
        
    }
}
